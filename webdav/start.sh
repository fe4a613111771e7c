#!/bin/sh
# Starts the WebDAV server at http://127.0.0.1:${DAVPORT:-18080}/dav/ (user "shelf", password "shelfpass").
# Its files live in $DAVDIR (/tmp/appshelf-webdav); run it again to restart with an empty server.
set -e
cd "$(dirname "$0")/.."
root="${DAVDIR:-/tmp/appshelf-webdav}"; port="${DAVPORT:-18080}"
[ -f "$root/httpd.pid" ] && kill "$(cat "$root/httpd.pid")" 2>/dev/null && sleep 1 || true
rm -rf "$root"; mkdir -p "$root/files" "$root/lock"
htpasswd -bc "$root/htpasswd" shelf shelfpass 2>/dev/null
chown -R www-data:www-data "$root/files" "$root/lock"
apache2 -f "$(pwd)/webdav/httpd.conf" -C "Define DAVROOT $root" -C "Define DAVPORT $port" -k start
echo "WebDAV server: http://127.0.0.1:$port/dav/"
