#!/bin/sh
# Gasi servis čiji je pid u generiranjeEPotvrda.pid; shutdown hook gasi Quartz i otpušta lock.
cd "$(dirname "$0")" || exit 1
[ -f generiranjeEPotvrda.pid ] && kill "$(cat generiranjeEPotvrda.pid)"
