#!/bin/sh
# Sample driver process: stands in for a user's device driver. It talks to no device and answers from its arguments.
# Arguments: operation type, address, read community, manager user, [config file for configure device]
case "$1" in
5) sed -n 's/^address=//p' "$5" ;;
6) exit 0 ;;
*) echo "operation $1: address=$2 readcommunity=$3 mgmtuser=$4" ;;
esac
