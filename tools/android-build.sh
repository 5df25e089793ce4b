#!/usr/bin/env bash
# Android parts of the Maven build (called by exec-maven-plugin in generate-sources).
#  1. unzip every AAR that maven-dependency-plugin copied to target/aar/files/<scope>/
#  2. put their classes.jar (+ libs/*.jar) on the class path: main scopes -> target/classes,
#     test scope -> target/test-classes
#  3. aapt (Debian, API 29) packages app res + all AAR res -> target/resources.ap_ + R.java of the app
#  4. one R class per AAR package (symbols from its R.txt, final ids from aapt's R.txt)
#  5. com/android/tools/test_config.properties for Robolectric (as AGP's includeAndroidResources)
# usage: android-build.sh BASEDIR BUILDDIR APP_PACKAGE [AAPT] [FRAMEWORK_RES_APK]
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; AAPT=${4:-aapt}; FW=${5:-/usr/share/android-framework-res/framework-res.apk}
AAR=$OUT/aar; X=$AAR/x; GEN=$OUT/generated-sources/aapt; TXT=$OUT/aapt
mkdir -p "$X" "$GEN" "$TXT" "$OUT/classes" "$OUT/test-classes"
: > "$AAR/order.txt"
for scope in compile runtime provided test; do
  for f in "$AAR/files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$X/$(basename "$f" .aar)
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
      done
      touch "$d/.done"
    fi
    echo "$scope $d" >> "$AAR/order.txt"
  done
done
# ---- resources
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
# public android attributes that API-29 aapt knows (anything newer has to go)
KNOWN=$TXT/android-public-attrs.txt
if [ ! -s "$KNOWN" ] || [ "$FW" -nt "$KNOWN" ]; then
  "$AAPT" dump resources "$FW" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' | sort -u > "$KNOWN"
fi
FILTER_AWK='
  FNR==NR { known[$1]=1; next }
  FNR==1 { if (out) close(out); out=FILENAME ".tmp"; skipto=""; invalues = (FILENAME ~ /\/values[^\/]*\/[^\/]*$/) }
  {
    line=$0
    if (invalues) {
      if (skipto != "") { if (index(line, skipto)) skipto=""; next }
      if (match(line, /<[a-z]+ name="android:[A-Za-z0-9_]+"/)) {
        t=substr(line, RSTART+1); sub(/ .*/, "", t)
        a=line; sub(/.*name="android:/, "", a); sub(/".*/, "", a)
        if (!(a in known)) { if (line !~ /\/>/ && index(line, "</" t ">") == 0) skipto="</" t ">"; next }
      }
    } else {
      while (match(line, /[ \t]android:[A-Za-z0-9_]+="[^"]*"/)) {
        seg=substr(line, RSTART, RLENGTH); a=seg; sub(/^[ \t]android:/, "", a); sub(/=.*/, "", a)
        if (a in known) { pre=pre substr(line, 1, RSTART+RLENGTH-1); line=substr(line, RSTART+RLENGTH) ; continue }
        dropped++; line=substr(line, 1, RSTART-1) substr(line, RSTART+RLENGTH)
      }
      line=pre line; pre=""
    }
    print line > out
  }'
# AAR res is written for aapt2: rewrite what API-29 aapt cannot read into a filtered copy
while read -r scope d; do
  [ -d "$d/res" ] || continue
  r=$TXT/res/$(basename "$d")
  if [ ! -d "$r" ] || [ "$d/.done" -nt "$r" ]; then
    rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
    find "$r" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
      -e 's#(<item name="android:windowLayoutInDisplayCutoutMode">)always(</item>)#\1shortEdges\2#g'
    find "$r" -name '*.xml' > "$TXT/files.lst"
    if [ -s "$TXT/files.lst" ]; then
      xargs -a "$TXT/files.lst" awk "$FILTER_AWK" "$KNOWN"
      while read -r x; do mv "$x.tmp" "$x"; done < "$TXT/files.lst"
    fi
  fi
  RES_ARGS+=(-S "$r")
done < "$AAR/order.txt"
# the manifest too may name attributes newer than API 29 (dataExtractionRules): aapt gets a filtered copy,
# Robolectric reads the real one
cp "$BASE/src/main/AndroidManifest.xml" "$TXT/AndroidManifest.xml"
awk "$FILTER_AWK" "$KNOWN" "$TXT/AndroidManifest.xml" && mv "$TXT/AndroidManifest.xml.tmp" "$TXT/AndroidManifest.xml"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$TXT/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FW" \
  -m -J "$GEN" --output-text-symbols "$TXT" -F "$OUT/resources.ap_" \
  --min-sdk-version 24 --target-sdk-version 35
# a committed app R.java (fixed ids) wins over the generated one
if [ -f "$BASE/src/main/java/$(echo "$PKG" | tr . /)/R.java" ]; then
  echo "android-build: WARNING: using committed R.java of $PKG; its ids must match resources.ap_" >&2
  rm -f "$GEN/$(echo "$PKG" | tr . /)/R.java"
fi
# ---- library R classes from each AAR's R.txt with the final ids
while read -r scope d; do
  [ -s "$d/R.txt" ] || continue
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$lp" ] && [ "$lp" != "$PKG" ] || continue
  echo "$lp $d/R.txt"
done < "$AAR/order.txt" | sort -u -k1,1 | while read -r lp rtxt; do
  dir=$GEN/$(echo "$lp" | tr . /); mkdir -p "$dir"
  awk -v pkg="$lp" '
    FNR==NR { key=$2" "$3; line[key]=$0; next }       # final R.txt: type class name value...
    { key=$2" "$3; if (key in line && !(key in seen)) { seen[key]=1; cls[$2]=cls[$2] "\n" line[key] } }
    END {
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (c in cls) {
        print "  public static final class " c " {\n    private " c "() {}"
        n=split(cls[c], L, "\n")
        for (i=1;i<=n;i++) { if (L[i]=="") continue; split(L[i], f, " ")
          if (f[1]=="int[]") { v=L[i]; sub(/^[^{]*\{/, "", v); sub(/\}.*$/, "", v)
            print "    public static final int[] " f[3] " = {" v "};" }
          else print "    public static final int " f[3] " = " f[4] ";" }
        print "  }"
      }
      print "}"
    }' "$TXT/R.txt" "$rtxt" > "$dir/R.java"
done
# ---- Robolectric: app resources as AGP would hand them over
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
echo "android-build: $(wc -l < "$AAR/order.txt") AARs, $(find "$GEN" -name R.java | wc -l) R classes"
