#!/usr/bin/env bash
# Called by Maven (pom.xml) after it has copied the AAR dependencies into target/aar and
# target/aar-test. Unpacks them, puts their classes where javac and surefire see them, and compiles
# the app's and the AARs' resources with Debian's aapt into R classes and target/resources.ap_ for
# Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes target/generated-sources/r target/aar-res
for aar in target/aar/*.aar target/aar-test/*.aar; do
  rm -rf "${aar%.aar}"
  unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in target/aar/*/classes.jar target/aar/*/libs/*.jar; do
  unzip -qo "$jar" -d target/classes
done
for jar in target/aar-test/*/classes.jar; do
  unzip -qo "$jar" -d target/test-classes
done
res=(-S src/main/res)
packages=()
for aar in target/aar/*/; do
  name=$(basename "$aar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  [ -d "$aar/res" ] || continue
  rm -rf "target/aar-res/$name"
  cp -r "$aar/res" "target/aar-res/$name"
  # Debian's aapt refuses <id name="x"/> and the API 31 attribute android:lStar.
  find "target/aar-res/$name" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' -e '/android:lStar/d' {} +
  res+=(-S "target/aar-res/$name")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
