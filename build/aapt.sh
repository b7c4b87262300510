#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/, puts their classes on the class paths, makes
# their resources readable by Debian's aapt (v1) and links them with the app's into R and an .ap_.
set -euo pipefail
T="$1"; FRAMEWORK="$2"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
X="$T/aar-x"; GEN="$T/generated-sources/aapt"
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

unpack() { # folder of AARs, class folder
    find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        d="$X/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        done
        echo "$d"
    done
}
unpack "$T/aars" "$T/classes" > "$X/main.list"
unpack "$T/test-aars" "$T/test-classes" > /dev/null

RES=(); PKGS=()
while read -r d; do
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    rm -rf "$d"/res/*-v3[0-6]
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
         s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
         s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
         s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    RES+=(-S "$d/res")
done < "$X/main.list"

EXTRA="$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" "${RES[@]}" -A "$BASE/src/main/assets" --extra-packages "$EXTRA" \
    -J "$GEN" -F "$T/resources.ap_"
# The project keeps its own tagalog/moviex/Manifest.java.
find "$GEN" -name Manifest.java -delete
