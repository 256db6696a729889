#!/usr/bin/env bash
# Starts the program the way a user runs it: the stand-in server (stubs/) on a loopback port in
# the background, then MicroEmulator's window, on the phone descriptor in stubs/, opening the
# MIDlet's JAD. Needs a display and a finished `mvn -B verify`. PORT and ROUTE may be set to use
# another port or GPS route file.
set -eu
cd "$(dirname "$0")"
PORT="${PORT:-8079}"
ROUTE="${ROUTE:-stubs/data/route.txt}"
java -cp stubs/target/stubs.jar standin.Server "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -Dmicroedition.location.version=1.0 -Dgps.route="$ROUTE" \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-cp "stubs/target/stubs.jar:midlet/target/lib/*" org.microemu.app.Main \
	--device org/microemu/device/default/phone.xml midlet/target/ixmenia.jad
