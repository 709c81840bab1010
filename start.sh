#!/usr/bin/env bash
# Starts the program: the backend stand-in on 127.0.0.1:8089 (HTTP) and :8090 (socket), then the
# app's launcher in Robolectric against it (StartExample), which prints the screen's texts and
# saves target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/backend/pom.xml package
java -jar stubs/backend/target/backend.jar stubs/backend/data &
backend=$!
trap 'kill $backend' EXIT
until (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
