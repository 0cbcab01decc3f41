#!/usr/bin/env bash
# Starts this machine's PostgreSQL (installing it where it is missing) and creates the role and the database
# "zenbetra" that stubs/sample-settings.properties and the tests use.
set -euo pipefail
if ! command -v pg_lsclusters >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main
fi
read -r version cluster port status rest <<< "$(pg_lsclusters -h | head -n 1)"
if [ "$status" != online ]; then
    pg_ctlcluster "$version" "$cluster" start
fi
runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -v name=zenbetra -qtA <<'SQL'
select format('create role %I login password %L', :'name', :'name')
    where not exists (select 1 from pg_roles where rolname = :'name')
\gexec
select format('create database %I owner %I', :'name', :'name')
    where not exists (select 1 from pg_database where datname = :'name')
\gexec
SQL
