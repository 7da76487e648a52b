#!/bin/bash
# Stand-in for the terminal's special updates script, run by a product update: records the call.
echo "special-updates.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
