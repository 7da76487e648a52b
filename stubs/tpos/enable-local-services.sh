#!/bin/bash
# Stand-in for the terminal's script that enables the services run for a local FCC: records the call.
echo "enable-local-services.sh $*" >> "${STUB_TRACE:-/tmp/tpos-stubs.log}"
