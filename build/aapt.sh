#!/usr/bin/env bash
# Unpacks the classes of each AAR that maven-dependency-plugin copied into target/aars, and links
# the app's resources with theirs against Debian's framework-res into R.java and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
	d="$T/aar/$(basename "$aar" .aar)"
	mkdir -p "$d"
	unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt v1 reads neither <id name="x"/> in values nor the attribute android:lStar
		find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
			-e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
			-e '/<attr name="android:lStar"\s*\/>/d' {} +
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M src/main/AndroidManifest.xml "${res[@]}" ${extra:+--extra-packages "$extra"} \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
