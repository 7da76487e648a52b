#!/bin/bash
# Starts the MariaDB server (Debian's package) when it is not running and loads the schema.
# Running it again does no harm.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < "$here/../src/main/sql/schema.sql"
