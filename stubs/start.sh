#!/bin/bash
# Starts the program as it runs on a terminal: from its install folder, with the stand-ins of
# stubs/ (README) first on PATH and a folder standing in for the USB drive.
set -e
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/../target/tposutilities.jar" ] || (cd "$here/.." && mvn -q -B -DskipTests package)
"$here/setup.sh"
export USB_DRIVE=${USB_DRIVE:-/tmp/usb-drive}
mkdir -p "$USB_DRIVE"
echo "USB drive stand-in: $USB_DRIVE" >&2
export PATH="$here/bin:$PATH"
cd /usr/share/ttfuel/tpos
exec java -jar tposutilities.jar "$@"
