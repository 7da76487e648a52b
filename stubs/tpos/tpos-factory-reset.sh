#!/bin/bash
# Stand-in for the terminal's factory reset script: records the call and changes nothing.
echo "tpos-factory-reset.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
