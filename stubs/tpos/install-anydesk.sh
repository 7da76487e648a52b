#!/bin/bash
# Stand-in for the remote desktop installer: registers an ID, taken from /etc/machine-id, in
# /etc/anydesk/system.conf as the installed program would.
echo "install-anydesk.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
mkdir -p /etc/anydesk
echo "ad.anynet.id=$(tr -dc 0-9 < /etc/machine-id 2>/dev/null | head -c 9)" > /etc/anydesk/system.conf
