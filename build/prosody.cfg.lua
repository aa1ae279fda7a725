-- Prosody on loopback for the app's chat (XmppEndPoint), with TLS on a certificate that build/prosody.sh
-- makes for localhost. build/prosody.sh fills in @DIR@.
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
run_as_root = true
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "register"; "posix"; "offline" }
modules_disabled = { "s2s" }
ssl = { key = "@DIR@/localhost.key"; certificate = "@DIR@/localhost.crt" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "memory"
limits = { c2s = { rate = "1mb/s" } }

VirtualHost "localhost"
