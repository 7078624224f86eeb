#!/bin/bash
# Creates the databases face and face_cache (and face_test,
# face_test_cache for the tests) and the application's user (face/face by default).
# Run as root on the MariaDB server: bash db/setup.sh [user] [password]
set -e
DB_USER="${1:-face}"
DB_PASSWORD="${2:-face}"
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS face CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS face_cache CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS face_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS face_test_cache CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON face.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON face_cache.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON face_test.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON face_test_cache.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON face.* TO '${DB_USER}'@'127.0.0.1';
GRANT ALL PRIVILEGES ON face_cache.* TO '${DB_USER}'@'127.0.0.1';
GRANT ALL PRIVILEGES ON face_test.* TO '${DB_USER}'@'127.0.0.1';
GRANT ALL PRIVILEGES ON face_test_cache.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
