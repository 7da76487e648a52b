#!/bin/bash
# Lays out the terminal's install folder /usr/share/ttfuel/tpos (settings already there are kept),
# installs the stand-ins where the program looks for them, and starts MariaDB and the FCC API
# stand-in when they are not running. Used by stubs/start.sh and by the tests.
set -e
here=$(cd "$(dirname "$0")" && pwd)
tpos=/usr/share/ttfuel/tpos
mkdir -p $tpos/logs /usr/share/ttfuel/tpos.revisions /usr/share/ttfuel/network
# the log the terminal's sales application writes
touch $tpos/logs/tpos.log
cp -rn "$here/../src/main/dist/." $tpos/
cp "$here"/tpos/*.sh $tpos/
cp "$here"/network/*.sh /usr/share/ttfuel/network/
[ -e /usr/bin/anydesk ] || cp "$here/anydesk" /usr/bin/anydesk
# the installed jar is replaced only by a newer build, so an update's bootstrap is kept
if [ -f "$here/../target/tposutilities.jar" ]; then
	cp -u "$here/../target/tposutilities.jar" $tpos/
fi
"$here/mariadb.sh"
port=$(sed -n 's/^fcc.port=//p' $tpos/application.properties)
if ! (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; then
	(cd $tpos && nohup java "$here/FccStandIn.java" > /tmp/fcc-stand-in.out 2>&1 &)
	for i in $(seq 30); do (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null && break; sleep 1; done
fi
