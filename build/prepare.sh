#!/bin/sh
# Build step run by Maven at generate-sources: puts the AARs' classes on the class path,
# makes R with aapt, and makes the replacement server's self-signed TLS key (never committed).
set -e
cd "$(dirname "$0")/.."
T=target
RES="-S src/main/res"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  # the test tools' AARs (brought by Robolectric) go on the test class path only
  case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" $out
    unzip -qo "$aar" classes.jar 'res/*' -d "$dir" 2>/dev/null || true
    # exit code 11: the jar has nothing to exclude
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  [ "$out" = $T/test-classes ] || [ ! -d "$dir/res" ] || RES="$RES -S $dir/res"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages tracking.solutions.framework:android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment
if [ ! -f $T/stub-server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.fleet-mobile.example \
    -ext SAN=dns:api.fleet-mobile.example,dns:rest.fleet-api.example,dns:maps.googleapis.com,dns:www.service-one.example,dns:rest.service-two.example,dns:s3.fleet-api.example,dns:fleet-binaries.s3.fleet-api.example,dns:localhost,ip:127.0.0.1 \
    -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
