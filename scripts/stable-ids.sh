#!/bin/bash
# Writes aapt2's --stable-ids file from the R.java files that the sources ship, so that every id there keeps
# its value in the linked table: "PKG:type/name = 0x7f......" lines (styleables are arrays, not ids: skipped).
# usage: stable-ids.sh TABLE_PACKAGE OUT R.java...
set -euo pipefail
PKG=$1; OUT=$2; shift 2
perl -ne 'BEGIN { $p = shift @ARGV }
  if (/static final class (\w+)/) { $t = $1; next }
  next if $t eq "styleable";
  if (/public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+|\d+);/) {
    my ($n, $r) = ($1, $2); my $v = $r =~ /^0x/ ? hex($r) : $r;
    printf "%s:%s/%s = 0x%08x\n", $p, $t, $n, $v unless $seen{"$t/$n"}++;
  }' "$PKG" "$@" | sort > "$OUT"
echo "stable-ids: $(wc -l < "$OUT") ids from $#  R.java file(s)"
