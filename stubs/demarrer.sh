#!/usr/bin/env bash
# Starts the app as a user would (see stubs/Demarrage.java): builds it, then runs the Dowen
# server's stand-in and MainActivity under Robolectric, reading steps from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund >&2
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
mkdir -p target/fichiers
# Robolectric's own trace of broadcast matching is left out.
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore com.brivetra.dowen.stubs.Demarrage 2>&1 | grep --line-buffered -v 'Matching wrappers'
