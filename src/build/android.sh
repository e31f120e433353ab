#!/bin/sh
# Maven puts no AAR on a class path: this unpacks each AAR that the build brings ($1: the app's,
# $2: the tests'), puts its classes beside the project's, and has aapt build R and the resource apk.
set -e
out=target/aar; res=; pkgs=
rm -rf $out; mkdir -p $out target/classes target/test-classes target/r
unpack() {
  d=$out/$(basename "$1" .aar); unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  [ "$2" = target/classes ] || return 0
  if [ -d "$d/res" ]; then
    # aapt knows no <id name="…"/> shorthand.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
}
for a in $1; do unpack "$a" target/classes; done
for a in $2; do unpack "$a" target/test-classes; done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
