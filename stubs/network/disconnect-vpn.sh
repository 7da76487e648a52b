#!/bin/bash
# Stand-in for the terminal's VPN disconnect script: records the call.
echo "disconnect-vpn.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
