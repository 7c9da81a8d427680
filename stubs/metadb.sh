#!/usr/bin/env bash
# Stand-in host for the platform's meta route: a local PostgreSQL server. Installs Debian's
# postgresql where it is missing, starts the cluster (creating one where there is none), creates
# the meta login and database where absent and applies the schema. Safe to run again.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
fi
read -r ver name _ status _ <<< "$(pg_lsclusters -h | head -1)"
[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
sql() { runuser -u postgres -- psql -tAc "$1"; }
[ -n "$(sql "select 1 from pg_roles where rolname = 'meta'")" ] || sql "create role meta login password 'meta'"
[ -n "$(sql "select 1 from pg_database where datname = 'meta'")" ] || sql "create database meta owner meta"
PGPASSWORD=meta PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U meta -d meta -v ON_ERROR_STOP=1 -f "$root/src/main/resources/industry_version.sql"
