#!/usr/bin/env bash
# 打印机替身（stand-in for a real printer）：本机 CUPS 的一个 Generic PostScript 队列 stub-printer，
# 设为默认打印机，打印任务以 PostScript 写入 /tmp/stub-printer.ps。需要 root，可重复运行。
set -euo pipefail

if ! command -v lpadmin >/dev/null || ! command -v lpr >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd
fi

grep -q '^FileDevice Yes' /etc/cups/cups-files.conf || echo 'FileDevice Yes' >> /etc/cups/cups-files.conf

if ! lpstat -r | grep -q 'scheduler is running'; then
    cupsd
    for _ in $(seq 1 50); do
        lpstat -r | grep -q 'scheduler is running' && break
        sleep 0.2
    done
fi

lpadmin -p stub-printer -E -v file:///tmp/stub-printer.ps -m drv:///sample.drv/generic.ppd
lpadmin -d stub-printer
