/*
 * Runs the launch screen. It closes the app on a rooted device or when certain other packages are
 * installed, then leads the user through the terms and runtime-permission dialogs before the main
 * start-up. func_StartApp binds the billing service, starts a one-second countdown on timeHandler,
 * reads the launch extras, and runs func_CheckPakage on a new thread. That method may show an
 * update dialog before loginCheck, which logs in with stored credentials, fills the shared user
 * object and picks the next Activity. startApp then uses lodingHandler to launch that Activity
 * once the rest of the splash time has passed, while consumeAll reports any pending purchases to
 * the server.
 */
package com.melrazo.chat.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.PermissionDialogFragment;
import com.melrazo.chat.ui.fragment.TermsDialogFragment;
import com.melrazo.chat.util.Util;
import com.melrazo.chat.xmpp.XmppEndPointService;
import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Implements both dialog listener interfaces, so the terms and permission dialogs report their OK
 * button through onTerms_Ok and onPermission_Ok.
 */
public class IntroActivity extends FragmentActivity implements PermissionDialogFragment.OnDialogPermissionListener, TermsDialogFragment.OnDialogTermsListener {
	private static final String TAG = "IntroActivity";
    private static final boolean ISTAG = true;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult follows it with
     * the runtime permission request, while code 0 marks the app-details settings screen and 1 is
     * used for requestPermissions.
     */
    public static final int REQUEST_CODE = 3333;

	/**
	 * The getCheckUpdate response sets this to 1 when videoIndex is 1; while it is 1, pressing No
	 * in the update dialog closes the app instead of going on to loginCheck.
	 */
	private int check_update_popup = 0;

    private ApplicationSetting m_app = null;

	/**
	 * Remaining splash time in milliseconds. Starting one second after func_StartApp, timeHandler
	 * subtracts 1000 each second, and startApp delays the launch by what is left, so a login that
	 * ends after 1.2 s waits another 1000 ms.
	 */
	private int time = 2000;
	/**
	 * Set to true together with intent; lodingHandler launches only when it is true and otherwise
	 * polls again every 500 ms.
	 */
	private boolean isRankTopLoding = false;
	/**
	 * Next Activity chosen by loginCheck, with its extras; lodingHandler starts it.
	 */
	private Intent intent = null;

    /**
     * Read from the launch Intent extras in func_StartApp and forwarded to MainActivity only on a
     * login with Status 0.
     */
    private boolean m_NewMsg = false;
    private int m_PostNo = 0;

	/**
	 * Becomes 1 when the launch URI host is "startapp" and is forwarded to MainActivity as the
	 * go_shop extra.
	 */
	private int go_shop = 0;

    private PermissionDialogFragment m_PermissionFragment;
    private TermsDialogFragment m_TermsFragment;

    /**
     * Permissions still missing, filled by func_PermissionCheck on API 23+, which is also the only
     * case where the code passes it to requestPermissions.
     */
    String[] w_RequestPermission;


    // Inapp関係
    IabHelper mHelper;
    /**
     * Billing binder, set once the bind in initInapp connects and cleared on disconnect; while it
     * is null, the getPurchases call in consumeAll throws and the method returns early.
     */
    IInAppBillingService mService;

    /**
     * Set when initInapp binds, so onDestroy unbinds only if a bind was actually requested.
     */
    private boolean isInAppCheck = false;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy so consumeAll can call getPurchases and
            // consumePurchase on it.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

        m_app = (ApplicationSetting) getApplicationContext();

        // Asynchronous check whose only effect is check_update_popup; on failure the field stays
        // 0, so declining an update continues to login.
        m_app.getWeb().getCheckUpdate(this, m_app.getMe().UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;

				if (w_result.videoIndex == 1) {
					check_update_popup = 1;
				} else {
					check_update_popup = 0;
				}
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {

            }
        });

		// ROOTING 端末でゲームをプレイすることはご遠慮ください。
		if(Util.getRootingCheck()) {
			finish();
			return;
		}

        // 戻るボタン対策
        m_PermissionFragment = m_PermissionFragment.newInstance(this);
        m_PermissionFragment.setCancelable(false);

        m_TermsFragment = m_TermsFragment.newInstance(this);
        m_TermsFragment.setCancelable(false);


		// If any of these three packages is installed, a message is shown and the screen closes
		// before any consent or login step.
		if(Util.getCheckInstallPackage(this,"com.videochat.camstar") || Util.getCheckInstallPackage(this,"com.facetalk.chat") || Util.getCheckInstallPackage(this,"com.facedate.chat")){
			Toast.makeText(this,getString(R.string.intro_notopen),Toast.LENGTH_LONG).show();
			finish();
			return;
		}

        // Below API 23 the stored "permission" flag alone decides whether the terms dialog
        // appears; a value of 1, written by onPermission_Ok, skips straight to func_StartApp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ランタイムパーミッションのチェック
            func_PermissionCheck();
        } else {
            SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            int terms = w_sp.getInt("permission", 0);

            if (terms == 0) {
                // Terms表示
                m_TermsFragment.show(getSupportFragmentManager());
            } else {
                func_StartApp();
            }
        }
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only when initInapp ran, because unbinding a connection that was never bound
        // throws.
        if (isInAppCheck) unbindService(mServiceConn);
    }
    
    /**
     * Back is ignored while splash time remains; startApp stops the countdown while time is still
     * positive, so from then until the launch back does nothing.
     */
    @Override
    public void onBackPressed() {
    	if (time <= 0) {
    		finish();
    	}
    }
    
    
    /////////////////////////////////////////////////////////
	// Inapp関係
    /////////////////////////////////////////////////////////
	// Inapp初期処理
	private void initInapp() {
        isInAppCheck = true;
        // The explicit package limits the bind to the Play Store's billing service, as implicit
        // service intents are rejected on newer Android.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, m_app.getInapp());

		// debug logging disabled
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Toast.makeText(IntroActivity.this, getString(R.string.shop_err_process), Toast.LENGTH_LONG).show();
				}

				// Runs after the failure toast too, so pending purchases are still tried whenever
				// mService is available.
				consumeAll();
			}
		});
	}

    // InAppがツール上で問題が残っている場合の処理
    private void consumeAll() {
        Bundle ownedItems;

        try {
            ownedItems = mService.getPurchases(3, m_app.getPackageName(), "inapp", null);

        }catch (Exception e){
            e.printStackTrace();

            return;
        }



        // In the billing API, 0 means success; any other code skips this pass and goes on to
        // subscriptions.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            //success
            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

            for ( int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // Falls back to this placeholder when the signature list is missing or shorter
                // than the data list, so the server call still gets sent.
                String signature = "DataSignature";
                if ( signatureList == null || i >= signatureList.size()) {
                } else {
                    signature = signatureList.get(i);
                }

                try {
                    // Malformed purchase JSON lands in the catch below and skips only this
                    // purchase.
                    JSONObject jo = new JSONObject(purchaseData);

                    // Declared final so the consume threads inside the response callbacks can use
                    // the token.
                    final String w_strPurchaseToken = jo.getString("purchaseToken");

                    Util.DebugLog(TAG, "purchaseData : " + purchaseData + "\n" + "signature" + signature, ISTAG);

                    // The server credits the purchase first, and only a success or error code 999
                    // consumes it. Other failures leave it owned, so getPurchases returns it again
                    // on the next launch and it is retried.
                    m_app.getWeb().boughtHeartPoint(this, m_app.getMe().UserId, purchaseData, signature, new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            Net.BoughtHeartResult w_result = (Net.BoughtHeartResult) p_result;

                            m_app.getMe().Heart = w_result.Heart;

                            // consumePurchase is a synchronous binder call, so it runs on a new
                            // thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        mService.consumePurchase(3, m_app.getPackageName(), w_strPurchaseToken);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            if (p_ErrCode == 999) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            mService.consumePurchase(3, m_app.getPackageName(), w_strPurchaseToken);

                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }



        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
        } catch( Exception e ) {
            e.printStackTrace();
            return ;
        }



        response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            //success
            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

            // Subscriptions are never consumed, so every active one is sent to buyAutoHeartPoint
            // again on each launch.
            for ( int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = "DataSignature";
                if ( signatureList == null || i >= signatureList.size()) {
                } else {
                    signature = signatureList.get(i);
                }
                // do something with this purchase information
                // e.g. display the updated list of products owned by user

                Util.DebugLog(TAG, "purchaseData : " + purchaseData + "\n" + "signature : " + signature, ISTAG);

                try {
                    // 購入データがJSONとして正しいか確認
                    new JSONObject(purchaseData);
                    // On success the server's Heart and VIP values replace the local ones and the
                    // user object is saved; failure is only logged.
                    m_app.getWeb().buyAutoHeartPoint(this, m_app.getMe().UserId, purchaseData, signature, new Net.OnResponseListener() {
                        @Override
                        public void onSuccess(Net.ResponseResult p_result) {
                            Net.AutoHeartResult w_result = (Net.AutoHeartResult) p_result;

                            m_app.getMe().Heart = w_result.Heart;
                            m_app.getMe().VipLevel = w_result.VipLevel;
                            m_app.getMe().VipLevelDate = w_result.VipLevelDate;
                            m_app.getMe().save(IntroActivity.this);

                            Util.DebugLog(TAG, "Web buyAutoHeartPoint : Success", ISTAG);
                        }

                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            Util.DebugLog(TAG, "Web buyAutoHeartPoint : Fail", ISTAG);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    // 処理関数.
	public void func_PermissionCheck() {
        boolean isCheck = true;

        String[] w_Permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        List<String> w_ListPermission = new ArrayList<String>();

        // check permission
        for (int i = 0; w_Permissions.length > i; i++) {
            if (ContextCompat.checkSelfPermission(this, w_Permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                isCheck = false;
                w_ListPermission.add(w_Permissions[i]);
            }
        }
        w_RequestPermission = w_ListPermission.toArray(new String[w_ListPermission.size()]);

        if (!isCheck) {
            // Terms表示
            m_TermsFragment.show(getSupportFragmentManager());
        } else {
            // 次処理へ
            func_StartApp();
        }
	}

    // 処理関数.
    private void func_PermissionSetCheck() {
        boolean isCheck = true;

        String[] w_Permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // check permission
        for (int i = 0; w_Permissions.length > i; i++) {
            if (ContextCompat.checkSelfPermission(this, w_Permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                isCheck = false;
                break;
            }
        }

        if (!isCheck) {
            finish();
        } else {
            // 次処理へ
            func_StartApp();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isCheck = true;

        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int i = 0; grantResults.length > i; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isCheck = false;
                        break;
                    }
                }
                if (isCheck) {
                    // Activity起動
                    func_StartApp();
                } else {
                    // A single denial sends the user to the app-details settings with request code
                    // 0, and onActivityResult then checks all four permissions again.
                    Toast.makeText(this, String.format(getResources().getString(R.string.app_permission)), Toast.LENGTH_LONG).show();
                    try {
                        Intent w_Intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(w_Intent, 0); // 0→Setting
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // Retries without the package URI if no activity handles the targeted
                        // form.
                        Intent w_Intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        startActivityForResult(w_Intent, 0); // 0→Setting
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int p_RequestCode, int p_ResultCode, Intent p_Data) {
        // Code 0 returns from app-details settings; REQUEST_CODE returns from the overlay settings
        // screen, whatever the overlay choice was.
        if (p_RequestCode == 0) { // 0→Setting
            func_PermissionSetCheck();
        } else if (p_RequestCode == REQUEST_CODE) {
            // marshmallow(API23)以上場合、permissionリクエストする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, w_RequestPermission, 1);
            }
        }
    }

    /**
     * Starts billing and the countdown before the version check, so the first timeHandler tick
     * lands 1000 ms after this call.
     */
    private void func_StartApp() {
		// Inapp初期処理
		initInapp();
        timeHandler.sendEmptyMessageDelayed(0, 1000);

		// 起動Intentの情報を取得
		Intent intentReturn = getIntent();
        if (intentReturn != null) {
            m_NewMsg = intentReturn.getBooleanExtra("NewMsg", false);
            m_PostNo = intentReturn.getIntExtra("PostNo", 0);
        }

		// A missing URI or host throws NullPointerException, which leaves go_shop at 0.
		try {
			Uri uriData = getIntent().getData();

			if(uriData.getHost().equals("startapp")) {
				go_shop = 1;
			}
		}catch(NullPointerException e){
		}

        // Runs on a new thread; the update dialog is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                func_CheckPakage();
            }
        }).start();
    }



	/////////////////////////////////////////////////////////
	// Versionチェック
	/////////////////////////////////////////////////////////
	private String m_CheckPakage;

	/**
	 * Compares the installed versionName with the version the server returns; a mismatch shows the
	 * update dialog, while a match or a failed request goes straight to loginCheck.
	 */
	private void func_CheckPakage() {
		// 自分のパッケージ名
		m_CheckPakage = m_app.getPackageName();

		m_app.getWeb().getCheckPakage(this, new Net.OnResponseListener() {

			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				final Net.GetCheckPakage w_result = (Net.GetCheckPakage) p_result;

				PackageInfo pi = null;
				try {
					pi = getPackageManager().getPackageInfo(m_CheckPakage, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// バージョンが一致せず、サーバーのバージョンが"0"ではない場合
				if (!w_result.Version.equals(pi.versionName) && !w_result.Version.equals("0")) {
					String w_strUpdateMessage = String.format(getString(R.string.new_version), w_result.Version);

					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(IntroActivity.this)
							.setTitle("App Update")
							.setMessage(w_strUpdateMessage)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									try {
										// Opens the store page for the package name supplied by
										// the server, not for this app's own package.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + w_result.PackgeName)));
									} catch (ActivityNotFoundException e) {
										// Googleplayで開く設定されていないため、デフォルトのブラウザ環境へ接続
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + w_result.PackgeName)));
									}

					            	// Closes the app after opening the store, so the user must
					            	// relaunch once updated.
					            	finish();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
									// check_update_popup holds whatever getCheckUpdate stored by
									// the time No is pressed.
									if (check_update_popup == 1) {
										finish();
									} else {
										loginCheck();
									}
				                }
				            })
							.show();
						}
					});
				} else {
					loginCheck();
				}
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				loginCheck();
			}
		});
	}

	/**
	 * Reads the version text from the public store page; any failure, including a missing element
	 * where first() yields null, leaves the market version equal to the current one and goes on to
	 * loginCheck.
	 */
	private void doVersionCheck() {
		// 現在のバージョンを取得
		final String w_strCurVersion = Util.getAppVersion(this);
		String w_strMarketVersion = w_strCurVersion;
		try {
			w_strMarketVersion =
					Jsoup.connect("https://play.google.com/store/apps/details?id=" + m_CheckPakage + "&hl=en")
							.timeout(30000)
							.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
							.referrer("http://www.google.com")
							.get()
							.select("div[itemprop=softwareVersion]")
							.first()
							.ownText();
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (!w_strCurVersion.equals(w_strMarketVersion)) {
			String w_strUpdateMessage = String.format(getString(R.string.new_version), w_strMarketVersion);

			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(IntroActivity.this)
							.setTitle("App Update")
							.setMessage(w_strUpdateMessage)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_CheckPakage)));
									} catch (ActivityNotFoundException e) {
										// Googleplayで開く設定されていないため、デフォルトのブラウザ環境へ接続
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + m_CheckPakage)));
									}

									finish();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (check_update_popup == 1) {
										finish();
									} else {
										loginCheck();
									}
								}
							})
							.show();
				}
			});
		} else {
			loginCheck();
		}
	}

    // 処理関数.
    private void loginCheck() {
		SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

		if (w_sp != null) {
			String w_Signup = w_sp.getString("Signup", "");
			String w_Id = w_sp.getString("Id", "");
			String w_Password = w_sp.getString("Pw", "");
			// Loads the stored time-window fields into the application object, defaulting to 0:00
			// through 23:59.
			m_app.m_TimeS_h = w_sp.getInt("timeS_h", 0);
			m_app.m_TimeS_m = w_sp.getInt("timeS_m", 0);
			m_app.m_TimeE_h = w_sp.getInt("timeE_h", 23);
			m_app.m_TimeE_m = w_sp.getInt("timeE_m", 59);

			if (!"".equals(w_Signup) && !"".equals(w_Id) && !"".equals(w_Password)) {
				m_app.getWeb().login(this, w_Signup, w_Id, w_Password, Util.getDeviceId(this), Util.getPhoneNumber(this),
						m_app.getGcmToken(), Util.getAppVersion(this), Util.getPhoneInfo(), Util.getFlagCode(this), Util.getMail(this),
						new Net.OnResponseListener() {

					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						Net.LoginResult w_result = (Net.LoginResult) p_result;

						// ログイン失敗の場合
						if (w_result.Status != 0 && w_result.Status != 1) {
							w_strStatusMessage = "";

							// Ban
							if (w_result.Status == 3 || w_result.Status == 4 || w_result.Status > 10) {
								long w_BlockEndTime = Long.parseLong(w_result.StatusTime) * 1000;
								int flags = 0;
								flags |= DateUtils.FORMAT_SHOW_TIME |
										 DateUtils.FORMAT_SHOW_DATE;
								flags |= DateUtils.FORMAT_ABBREV_MONTH;
								flags |= DateUtils.FORMAT_SHOW_YEAR;

								String strDate = DateUtils.formatDateTime(
										IntroActivity.this, w_BlockEndTime, flags);

								w_strStatusMessage = String.format(getString(R.string.login_err_block),
										strDate);
							}

							// 削除状態(2) or 凍結状態(5)
							switch (w_result.Status) {
							case 2:
								// 削除(Delete)
								w_strStatusMessage = getString(R.string.msg_status_deleted);
								break;
							case 5:
								// 凍結状態(Disabled)
								w_strStatusMessage = getString(R.string.msg_status_disabled);
								break;
							}
							// The toast goes through toastHandler, which clears the message after
							// showing it.
							toastHandler.sendEmptyMessage(0);

							finish();

						}
						// ログイン成功の場合
						else {
							m_app.getMe().UserId = w_result.UserId;
							m_app.getMe().ImageUrl = w_result.ImageURL;
							m_app.getMe().Heart = w_result.Heart;
							m_app.getMe().Coin = w_result.Coin;
							m_app.getMe().NickName = w_result.NickName;
							m_app.getMe().Sex = w_result.Sex;
							m_app.getMe().Age = w_result.Age;
							m_app.getMe().CallHeart = w_result.CallHeart;
							m_app.getMe().Local = w_result.Local;
							m_app.getMe().FlagCode = w_result.FlagCode;
							m_app.getMe().Motto = w_result.Motto;
							m_app.getMe().Job = w_result.Job;
							m_app.getMe().VideoState = w_result.VideoState;
							m_app.getMe().VideoTollFreeState = w_result.VideoTollFreeState;

							m_app.getMe().VipLevel = w_result.VipLevel;
							m_app.getMe().VipLevelDate = w_result.VipLevelDate;
							m_app.getMe().Confirm = w_result.Confirm;
							m_app.getMe().SignupType = w_result.SignupType;
							m_app.getMe().NewUser = false;

							// 保存
							m_app.getMe().save(IntroActivity.this);

							// Polls up to 50 times at 100 ms, about 5 s, for the XMPP endpoint,
							// blocking whichever thread runs this callback.
							int w_CountXmpp = 0;
							while (m_app.getXmppEndPoint() == null && w_CountXmpp < 50) {
								w_CountXmpp++;
								try {
									Thread.sleep(100);
								} catch (Exception e) {}
							}

							// XMPP接続開始
							try {
								// If the endpoint is still null, the resulting exception is caught
								// and the service is not started.
								if (!m_app.getXmppEndPoint().isConnected()) {
									// Xmppサービスを起動
									m_app.startService(new Intent(m_app, XmppEndPointService.class));
								}
							} catch (NullPointerException e) {
							}


							// Status 1 opens MainActivity with movefreg 1 and drops the launch
							// extras; Status 0 forwards NewMsg, PostNo and go_shop.
							if (w_result.Status == 1) {
								intent = new Intent(IntroActivity.this, MainActivity.class);
								intent.putExtra("movefreg", 1);
								isRankTopLoding = true;
								startApp();
							} else {
								intent = new Intent(IntroActivity.this, MainActivity.class);
								intent.putExtra("NewMsg", m_NewMsg);
								intent.putExtra("PostNo", m_PostNo);
								intent.putExtra("go_shop", go_shop);
								isRankTopLoding = true;
								startApp();
							}
							int sexCheck = m_app.getMe().Sex;

							// Maps Sex to the sort filter: 0 becomes 2, 1 stays 1, and any other
							// value becomes 0.
							if (sexCheck == 0) {
								sexCheck = 2;
							} else if (sexCheck == 1) {
								sexCheck = 1;
							} else {
								sexCheck = 0;
							}

							m_app.sortSex = sexCheck;
							m_app.sortLocal = m_app.getMe().Local;
							m_app.sortSorting = 0;
						}
					}

					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
						// Error 900 still opens MainActivity, with movefreg 2; any other failure
						// sends the user to LoginActivity.
						if (p_ErrCode == 900) {
							intent = new Intent(IntroActivity.this, MainActivity.class);
							intent.putExtra("movefreg", 2);
						} else {
							intent = new Intent(IntroActivity.this, LoginActivity.class);
						}

						isRankTopLoding = true;
						startApp();
					}
				});
			} else {
				intent = new Intent(this, LoginActivity.class);
				isRankTopLoding = true;
				startApp();
			}
		} else {
			intent = new Intent(this, LoginActivity.class);
			isRankTopLoding = true;
			startApp();
		}
    }

	// 準備完了後、次の画面へ移動
	private Handler lodingHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isRankTopLoding) {
				startActivity(intent);
				finish();
			} else {
				lodingHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/**
	 * With time left, the launch waits that long and the countdown stops, which freezes time; if
	 * the countdown already reached 0, the launch is posted at once.
	 */
	private void startApp(){
		if (time > 0) {
			lodingHandler.sendEmptyMessageDelayed(0, time);
			timeHandler.removeMessages(0);
		} else {
			lodingHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onPermission_Ok() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, w_RequestPermission, 1);

        } else {
			SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor w_editor = w_sp.edit();
			w_editor.putInt("permission", 1);
			w_editor.commit();

			// Overlay Window Start
			startOverlayWindowService(getApplicationContext());
		}
    }

	public void startOverlayWindowService(Context context){
        // Reached from onPermission_Ok only below API 23, so there it always falls through to
        // func_StartApp. On 23+ without overlay rights, the settings screen returns through
        // REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // marshmallow(API23)以上場合、permissionリクエストする
				ActivityCompat.requestPermissions(this, w_RequestPermission, 1);
            } else {
                func_StartApp();
            }
        }
    }

    @Override
    public void onTerms_Ok() {
        // 利用規約同意の場合
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor w_editor = w_sp.edit();
        w_editor.putInt("terms", 1);
        w_editor.commit();

        int terms = w_sp.getInt("permission", 0);

        if (terms == 0) {
            m_PermissionFragment.show(getSupportFragmentManager());
        } else {
            // 次処理へ
            loginCheck();
        }
    }

    /////////////////////////////////////////////////////////
    // Handler
    /////////////////////////////////////////////////////////
	// トーストハンドラと変数
	private String w_strStatusMessage = "";
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(IntroActivity.this, w_strStatusMessage, Toast.LENGTH_LONG).show();
			w_strStatusMessage = "";
		}
	};

	/**
	 * Counts down by 1000 per tick and stops rescheduling at 0: starting from 2000, it gives 1000
	 * after the first tick and 0 after the second.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (time > 0) {
				time = time - 1000;

				timeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
}
