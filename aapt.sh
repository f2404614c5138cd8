#!/usr/bin/env bash
# Maven puts no AAR on the classpath: this unpacks each AAR's classes into target/classes (test
# ones into target/test-classes) and builds R and target/app.apk (manifest and resources, read by
# Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes test-classes
res=(-S ../src/main/res) pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in test-aars/*.aar; do unzip -p "$a" classes.jar > aar/test.jar && unzip -qo aar/test.jar -d test-classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
