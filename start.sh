#!/bin/sh
# Starts the host (the start example) and starts it again whenever it ends with exit code 3, the restart of
# store.restart. Arguments go to Maven, e.g. ./start.sh -Dhost.port=8081
while :; do
    mvn -B -q compile exec:java -Dhost.processstarter=true "$@"
    code=$?
    [ "$code" -eq 3 ] || exit "$code"
done
