#!/bin/bash
# Links into target/kotlin-sources the .kt files that the compiler's excludes in pom.xml do not list,
# so that a listed .kt file stays out of the build like a listed .java file.
set -euo pipefail
out=$PWD/target/kotlin-sources; rm -rf "$out"; mkdir -p "$out"
cd src/main/java
find . -name '*.kt' | sed 's#^\./##' | while read -r f; do
  grep -q "<exclude>$f</exclude>" ../../../pom.xml && continue
  mkdir -p "$out/$(dirname "$f")"; ln -s "$PWD/$f" "$out/$f"
done
