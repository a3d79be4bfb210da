#!/usr/bin/env bash
# The start: the replacement server, the app pointed at it, the LAUNCHER activity run under Robolectric -> PNG.
# usage: tools/start.sh [out.png]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$(realpath -m "${1:-target/screenshots/launch.png}")"
