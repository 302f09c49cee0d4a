#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars), puts their classes on the
# class paths, makes R and the resource package with Debian's aapt, the Robolectric config and the
# stand-in server's TLS key store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local d="$T/aar/$(basename "$1" .aar)"
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null || [ $? -eq 11 ]; }; done
  if [ -d "$d/res" ]; then # forms aapt 10 rejects
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  return 0
}
res=(-S src/main/res -S stubs/res) pkgs=(com.google.android.libraries.places com.google.android.gms.auth.api.signin)
declare -A seen
for a in "$T"/aars/material-*.aar "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  [ -n "${seen[$d]:-}" ] && continue; seen[$d]=1
  [ -d "$d" ] || unpack "$a" "$T/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || [ -d "$T/aar/$(basename "$a" .aar)" ] || unpack "$a" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=de.melnevia.syght
P

[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass stubpass \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=syght.example \
  -ext SAN=dns:syght.example,dns:media.example,dns:images.example,dns:syght-host.example,dns:localhost >/dev/null 2>&1
