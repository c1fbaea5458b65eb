// Stand-in for the DataReporter SDK (com.iget.datareporter, native, served by no registry): the
// callback that sends one batch of pushed blocks; it answers with uploadSucess or uploadFailed.
package com.iget.datareporter;

public interface IReport {
    void upload(long reportId, byte[][] blocks);
}
