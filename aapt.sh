#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, then makes R.java for the app and
# for each AAR's package and the resource APK that Robolectric reads (named in test_config.properties).
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes/com/android/tools $t/generated-sources/r
res="-S src/main/res"
pkgs=""
for aar in $t/aars/*.aar; do
	d=${aar%.aar}
	rm -rf "$d"
	unzip -q -o "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*'
	done
	[ -d "$d/res" ] && res="$res -S $d/res"
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
	--extra-packages "${pkgs#:}" -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
	"$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
