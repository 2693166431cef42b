package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557369$19 implements Runnable {
    final Audio557369 audio;

    Audio557369$19(Audio557369 this$0) {
        this.audio = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
