package com.ixlevan.usaclassicrock;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio99447$17 implements Runnable {
    final Radio99447 owner;
    final AudioItem item;

    Radio99447$17(Radio99447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove the progress dialog (id 3) before showing the modal dialog:
        owner.removeDialog(3);

        // Reset first so nothing from an earlier track remains. Only the item's own title and
        // description are filled in, as in Radio99447$16 with null info.
        owner.resetTrackInfo();
        owner.saveScrollState();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        // Track info dialog.
        owner.showDialog(2);
    }
}
