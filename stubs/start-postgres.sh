#!/usr/bin/env bash
# Stand-in for the Redshift cluster: starts Debian's PostgreSQL on this machine (installing it when
# missing) and creates the role, password and database that the tests and the example read from.
set -eu
user=${REDSHIFT_USER:-redshift_user} password=${REDSHIFT_PASSWORD:-redshift=pass} db=${REDSHIFT_DB:-dwh}
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
su postgres -c "psql -q -v ON_ERROR_STOP=1 -v user=$user -v password=$password -v db=$db" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'user')
  WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
ALTER ROLE :"user" PASSWORD :'password';
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'db') \gexec
SQL
