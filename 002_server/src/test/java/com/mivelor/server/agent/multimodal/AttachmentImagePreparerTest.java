/*
 * Checks that when the image budget is already spent, an image attachment is not sent and gets a
 * deferral note, while a non-image attachment gets no note.
 */
package com.mivelor.server.agent.multimodal;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AttachmentImagePreparerTest {

    @Test
    void imagesBeyondTheSharedBudgetGetTheDeferralNoteOtherFilesGetNone() {
        AttachmentImagePreparer preparer = new AttachmentImagePreparer(null);
        // A budget of zero is exhausted before the first image.
        AttachmentImagePreparer.ImageBudget spent = new AttachmentImagePreparer.ImageBudget(0);

        AttachmentImagePreparer.Prepared prepared = preparer.prepare(List.of(
                Map.of("fileId", "img-0001", "fileName", "chart.png", "fileType", "image/png"),
                Map.of("fileId", "data-0001", "fileName", "sales.csv", "fileType", "text/csv")),
                Path.of("unused"), null, spent);

        // No image is prepared at all, and the CSV file has no entry among the notes.
        assertThat(prepared.hasImages()).isFalse();
        // CadImageInput, CadSnapshotService and ImageGradeImageInput compare against this exact text
        assertThat(prepared.notes()).containsExactly(Map.entry("img-0001",
                "not sent — this step's shared image budget is exhausted; remaining images require a later step"));
    }
}
