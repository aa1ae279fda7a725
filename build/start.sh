#!/usr/bin/env bash
# Starts the app: Prosody and the stub backend on loopback, then IntroActivity under Robolectric
# through its real start (StartTest), printing each screen it reaches.
set -eu
cd "$(dirname "$0")/.."
bash build/prosody.sh start
mvn -q -B test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
