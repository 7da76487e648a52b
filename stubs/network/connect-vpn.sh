#!/bin/bash
# Stand-in for the terminal's VPN connect script: records the call.
echo "connect-vpn.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
