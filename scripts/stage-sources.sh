#!/bin/bash
# Copies the sources that the build compiles to OUT: every .java and .kt file under SRC less those that the
# keep-out list names. The list holds one path a line, relative to SRC; a line ending in '/' keeps out a whole
# folder; '#' starts a comment.
# usage: stage-sources.sh SRC KEEP_OUT_LIST OUT
set -euo pipefail
SRC=$1; LIST=$2; OUT=$3
rm -rf "$OUT"; mkdir -p "$OUT"
files=$(grep -v '^#' "$LIST" | grep -v '/$' | sed '/^$/d' || true)
dirs=$(grep -v '^#' "$LIST" | grep '/$' | sed 's|^|^|' || true)
cd "$SRC"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort \
  | { if [ -n "$files" ]; then grep -vxF -e "$files"; else cat; fi; } \
  | { if [ -n "$dirs" ]; then grep -v -e "$dirs"; else cat; fi; } \
  | while read -r f; do mkdir -p "$OUT/$(dirname "$f")"; cp "$f" "$OUT/$f"; done
echo "stage-sources: $(find "$OUT" -type f | wc -l) source files staged"
