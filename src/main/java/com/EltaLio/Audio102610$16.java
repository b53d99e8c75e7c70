/*
 * Download callback bound to one Audio102610 instance and one AudioItem. A finished download is
 * passed with the item to Audio102610.access$3300. Error codes -3 and -1 keep the message in
 * lastErrorHtml, and other codes are ignored.
 */
package com.EltaLio;

final class Audio102610$16 implements Downloader.DownloadListener2 {
  final Audio102610 outer;
  final AudioItem item;

        Audio102610$16(Audio102610 activity, AudioItem audioItem) {
                this.outer = activity;
                this.item = audioItem;
        }

        @Override
        public final void onDownloadComplete(DownloadResult result) {
            Audio102610.access$3300(this.outer, this.item, result);
        }

        @Override
        public final void onDownloadError(String message, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                this.outer.lastErrorHtml = message;
            }

        }
}
