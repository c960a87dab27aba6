// Stand-in for the AWS SDK's TransferObserver: state of one stand-in transfer and its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    final int id;
    volatile TransferState state = TransferState.WAITING;
    volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public TransferState getState() {
        return state;
    }
}
