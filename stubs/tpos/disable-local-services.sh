#!/bin/bash
# Stand-in for the terminal's script that disables the local FCC services: records the call.
echo "disable-local-services.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
