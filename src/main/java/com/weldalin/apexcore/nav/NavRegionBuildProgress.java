package com.weldalin.apexcore.nav;

/**
 * Progress snapshot of a NavRegionBuildJob, shown in boss bars, chat and logs.
 */
public record NavRegionBuildProgress(
        int processedChunks,
        int totalChunks,
        int skippedChunks,
        String stage,
        int completedRegionFiles,
        int plannedRegionFiles,
        String workUnitLabel
) {
    /**
     * Share of the region's chunks processed, 0 to 1. A region without chunks reports 0.
     */
    public float ratio() {
        if (totalChunks <= 0) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, processedChunks / (float) totalChunks));
    }

    /**
     * For example "extracting 12/40 chunks, 2 skipped, 1/3 regions (30%)". Skipped chunks and
     * work units appear only when there are any.
     */
    public String summary() {
        StringBuilder out = new StringBuilder(stage == null || stage.isBlank() ? "unknown" : stage)
                .append(' ').append(processedChunks).append('/').append(totalChunks).append(" chunks");
        if (skippedChunks > 0) out.append(", ").append(skippedChunks).append(" skipped");
        if (plannedRegionFiles > 0) {
            out.append(", ").append(completedRegionFiles).append('/').append(plannedRegionFiles)
                    .append(' ').append(workUnitLabel == null ? "regions" : workUnitLabel);
        }
        return out.append(" (").append(Math.round(ratio() * 100.0F)).append("%)").toString();
    }
}
