#!/bin/sh
# Starts the server in this directory with the classes built by Maven. An exit status of 1 is the
# server asking to be restarted (after a category or distributor update), so it is started again.
cd "$(dirname "$0")"
while true; do
    java -cp ../target/classes ixnotia.sa.wserver.WebServer "$@"
    [ $? -eq 1 ] || break
done
