#!/bin/sh
# Packs the manifest and resources into $1/<name>.ap_ with aapt. R.java's ids are the authority:
# values/public.xml, written from R.java into $1/generated-res, pins each resource to its id.
set -e
out=$1
mkdir -p "$out/generated-res/values"
awk '
  /static final class/ { type = $5 }
  /static int/ {
    split($4, field, "=")
    name = field[1]
    if (type == "style") gsub("_", ".", name)
    sub(";", "", field[2])
    print "  <public type=\"" type "\" name=\"" name "\" id=\"" field[2] "\" />"
  }
  BEGIN { print "<resources>" }
  END { print "</resources>" }
' src/main/java/com/brisalor/fluffy/dark/icons/R.java > "$out/generated-res/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$out/generated-res" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/$2.ap_"
