#!/bin/bash
# Stand-in for the script that prints the VPN address: prints this machine's first address.
address=$(hostname -I 2>/dev/null | cut -d" " -f1)
echo "${address:-127.0.0.1}"
