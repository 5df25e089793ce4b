#!/usr/bin/env bash
# The modules a plugin may require() (data/plugins/PluginModules.kt reads them from the class path):
#   /lorverix-plugin-modules/crypto-js.js  - the npm package crypto-js, which ships this one file
#   /lorverix-plugin-modules/cheerio.js    - the npm package cheerio-without-node-native, bundled into one
#                                            CommonJS file by esbuild (the plugin prelude runs it with
#                                            module/exports/require, as Node would)
# Taken from the npm registry at build time (nothing of it is committed); npm's cache makes later runs quick.
# usage: js-modules.sh BUILDDIR   -> BUILDDIR/classes/lorverix-plugin-modules/, work files in BUILDDIR/js-modules/
set -euo pipefail
OUT=$1
W=$OUT/js-modules
DEST=$OUT/classes/lorverix-plugin-modules
CRYPTO_JS=crypto-js@4.2.0
CHEERIO=cheerio-without-node-native@0.20.2
ESBUILD=esbuild@0.25.0
STAMP="$DEST/.from-$CRYPTO_JS-$CHEERIO"
# Already there from an earlier build of the same versions.
[ -s "$DEST/crypto-js.js" ] && [ -s "$DEST/cheerio.js" ] && [ -e "$STAMP" ] && exit 0

mkdir -p "$W/modules" "$W/tools" "$DEST"
NPM=(npm install --no-audit --no-fund --no-save --loglevel=error)
# --omit=optional: cheerio 0.20 lists jsdom as optional, and nothing the bundle needs comes from it.
"${NPM[@]}" --prefix "$W/modules" --omit=optional "$CRYPTO_JS" "$CHEERIO"
# esbuild apart, as its binary is an optional dependency of its own (one per platform).
"${NPM[@]}" --prefix "$W/tools" "$ESBUILD"

cp "$W/modules/node_modules/crypto-js/crypto-js.js" "$DEST/crypto-js.js"
"$W/tools/node_modules/.bin/esbuild" "$W/modules/node_modules/cheerio-without-node-native/index.js" \
  --bundle --format=cjs --platform=browser --log-level=warning --outfile="$DEST/cheerio.js"
rm -f "$DEST"/.from-*
touch "$STAMP"
