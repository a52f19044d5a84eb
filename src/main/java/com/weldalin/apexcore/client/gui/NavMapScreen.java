/*
 * Draws a square-cell grid of chunks centred on the player's chunk. The user marks a rectangle of
 * chunks either by clicking two corner cells or by typing the corner coordinates, and Create sends
 * those chunks with a Y range to the server as a new nav region. A tactical atlas is requested
 * from the server when the widgets are built and again on a timer, read back through
 * ClientTacticalAtlasView, and drawn over the same grid as place markers, outlines, entrances and
 * strongpoint frames. cellSize drives computeGridBounds, and every chunk-to-pixel and
 * pixel-to-chunk conversion depends on the grid fields and radii it produces. Complete typed
 * coordinates take precedence over the clicked selection, both when drawing and on Create.
 */
package com.weldalin.apexcore.client.gui;

import com.weldalin.apexcore.client.ClientTacticalAtlasView;
import com.weldalin.apexcore.nav.ChunkSelectionBounds;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SCreateNavRegion;
import com.weldalin.apexcore.network.msg.C2SRequestNavAtlas;
import com.weldalin.apexcore.network.msg.S2CNavAtlasSnapshot;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterState;

import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public class NavMapScreen extends Screen {
    /**
     * Zoom moves cellSize in steps of 2 from the default of 18, so it stays even and within 6..28
     * pixels per chunk.
     */
    private static final int MIN_CELL_SIZE = 6;
    private static final int MAX_CELL_SIZE = 28;
    private static final int DEFAULT_CELL_SIZE = 18;
    /**
     * Vertical layout in pixels: the grid starts below the two header text lines and leaves
     * GRID_BOTTOM_MARGIN free beneath it for the controls and the status lines.
     */
    private static final int GRID_TOP = 42;
    private static final int GRID_BOTTOM_MARGIN = 96;

    /**
     * Corners picked by mouse clicks. The pos boxes mirror them, but complete typed values replace
     * them on Create.
     */
    private final ChunkSelectionBounds selectionBounds = new ChunkSelectionBounds();
    private EditBox minYBox;
    private EditBox maxYBox;

    private EditBox pos1XBox;
    private EditBox pos1ZBox;
    private EditBox pos2XBox;
    private EditBox pos2ZBox;

    /**
     * Recomputed on every draw from the mouse position. The atlas overlays compare it against
     * their own chunk coordinates to choose which hover text to show.
     */
    private ChunkPos hoveredChunk;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int cellSize = DEFAULT_CELL_SIZE;
    /**
     * Counts calls to the periodic handler below, so that the atlas is re-requested every 40
     * calls.
     */
    private int atlasRefreshTicks;

    public NavMapScreen() {
        super(Component.m_237113_("Nav Map"));
    }

    @Override
    protected void m_7856_() {
        // Fallback Y range used when no level is present. Otherwise the range comes from the
        // level's min build height up to its max minus one, because the upper value is exclusive.
        int defaultMinY = -64;
        int defaultMaxY = 319;
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            defaultMinY = this.f_96541_.f_91073_.m_141937_();
            defaultMaxY = this.f_96541_.f_91073_.m_151558_() - 1;
        }

        // The grid must be measured first because every control is placed relative to gridX and to
        // the grid's bottom edge.
        computeGridBounds();
        int controlsY = gridY + gridHeight + 18;

        this.minYBox = new EditBox(this.f_96547_, gridX, controlsY, 72, 18, Component.m_237113_("minY"));
        this.minYBox.m_94144_(Integer.toString(defaultMinY));
        this.minYBox.m_94199_(6);
        this.m_142416_(this.minYBox);

        this.maxYBox = new EditBox(this.f_96547_, gridX + 82, controlsY, 72, 18, Component.m_237113_("maxY"));
        this.maxYBox.m_94144_(Integer.toString(defaultMaxY));
        this.maxYBox.m_94199_(6);
        this.m_142416_(this.maxYBox);

        // The four chunk-coordinate boxes start empty, which hasAnyBoxInput treats as no typed
        // selection.
        this.pos1XBox = chunkCoordBox(gridX + 164, controlsY);
        this.m_142416_(this.pos1XBox);
        this.pos1ZBox = chunkCoordBox(gridX + 220, controlsY);
        this.m_142416_(this.pos1ZBox);
        this.pos2XBox = chunkCoordBox(gridX + 286, controlsY);
        this.m_142416_(this.pos2XBox);
        this.pos2ZBox = chunkCoordBox(gridX + 342, controlsY);
        this.m_142416_(this.pos2ZBox);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Clear"), button -> clearSelection())
                .m_252987_(gridX + 408, controlsY, 54, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("-"), button -> zoomOut())
                .m_252987_(gridX + 470, controlsY, 24, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> zoomIn())
                .m_252987_(gridX + 500, controlsY, 24, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Create"), button -> createRegion())
                .m_252987_(gridX, controlsY + 26, 76, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
                .m_252987_(gridX + 86, controlsY + 26, 68, 20).m_253136_());

        // Fetches the atlas immediately, so the overlay does not have to wait for the first
        // 40-call refresh.
        requestAtlas();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Pre-increment: the 40th call resets the counter to 0 and sends a fresh request, then the
        // cycle repeats.
        if (++atlasRefreshTicks >= 40) {
            atlasRefreshTicks = 0;
            requestAtlas();
        }
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(gg);
        // The hover is updated before anything is drawn, so the grid highlight and both hover-text
        // lines use this frame's mouse position.
        hoveredChunk = chunkAt(mouseX, mouseY);

        gg.m_280056_(this.f_96547_, "Nav Region Chunks", gridX, 18, 0xFFD700, false);
        // The same bounds are used for the count and the cell colours, so partly typed boxes fall
        // back to the clicked selection for display.
        ChunkSelectionBounds displayBounds = displayBounds();
        int selectedCount = displayBounds.count(Integer.MAX_VALUE);
        gg.m_280056_(this.f_96547_, "Selected: " + selectedCount + "/Integer.MAX_VALUE  Zoom: " + cellSize + "px",
                gridX, 30, 0xFFFFFF, false);

        ChunkPos center = centerChunk();
        int radiusX = visibleRadiusX();
        int radiusZ = visibleRadiusZ();
        // Iterates (2*radius+1) cells per axis. With radiusX 11 and radiusZ 3 that is 23 x 7
        // cells, and dx = dz = 0 is the player's chunk.
        for (int dz = -radiusZ; dz <= radiusZ; dz++) {
            for (int dx = -radiusX; dx <= radiusX; dx++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                // Cell origin in pixels. dx = -radiusX maps to gridX, so with cellSize 18 and dx =
                // 0 the cell starts at gridX + 11*18.
                int x = gridX + (dx + radiusX) * cellSize;
                int y = gridY + (dz + radiusZ) * cellSize;
                boolean selected = displayBounds.contains(pos);
                boolean playerChunk = dx == 0 && dz == 0;
                boolean loaded = isChunkLoaded(pos);
                int fill = chunkFill(selected, playerChunk, loaded);
                gg.m_280509_(x, y, x + cellSize - 1, y + cellSize - 1, fill);
                // Darker one-pixel lines on the top and left edges act as grid separators between
                // adjacent cells.
                gg.m_280509_(x, y, x + cellSize - 1, y + 1, 0xFF555555);
                gg.m_280509_(x, y, x + 1, y + cellSize - 1, 0xFF555555);
                // Corners and the hovered cell get a white bottom and right edge, drawn last so it
                // sits over the fill.
                if (pos.equals(displayBounds.pos1()) || pos.equals(displayBounds.pos2()) || pos.equals(hoveredChunk)) {
                    gg.m_280509_(x, y + cellSize - 2, x + cellSize - 1, y + cellSize - 1, 0xFFFFFFFF);
                    gg.m_280509_(x + cellSize - 2, y, x + cellSize - 1, y + cellSize - 1, 0xFFFFFFFF);
                }
            }
        }
        // The atlas is drawn after the grid so its markers sit on top of the cell fills.
        renderTacticalAtlas(gg, center, radiusX, radiusZ);

        gg.m_280056_(this.f_96547_, "minY", minYBox.m_252754_(), minYBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(this.f_96547_, "maxY", maxYBox.m_252754_(), maxYBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(this.f_96547_, "p1 x/z", pos1XBox.m_252754_(), pos1XBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(this.f_96547_, "p2 x/z", pos2XBox.m_252754_(), pos2XBox.m_252907_() - 10, 0xCCCCCC, false);
        gg.m_280056_(this.f_96547_, "Red chunks are not loaded and will be skipped by async generation",
                gridX + 164, minYBox.m_252907_() + 28, 0xFF7777, false);

        // The base call comes last, so the buttons and edit boxes are drawn over the grid and the
        // labels.
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    private void requestAtlas() {
        // Both the player and the level are required. The dimension id string is what the server
        // keys the atlas by, and renderTacticalAtlas compares against the same string.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91073_ == null) return;
        String dimension = this.f_96541_.f_91073_.m_46472_().m_135782_().toString();
        NetworkHandler.sendToServer(new C2SRequestNavAtlas(dimension));
    }

    private void renderTacticalAtlas(GuiGraphics gg, ChunkPos center, int radiusX, int radiusZ) {
        ClientTacticalAtlasView.Snapshot atlas = ClientTacticalAtlasView.snapshot();
        // A snapshot from another dimension is not drawn at all. In that case the status line and
        // the strongpoint overlay are also skipped, because they are reached only past this check.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null
                || !this.f_96541_.f_91073_.m_46472_().m_135782_().toString().equals(atlas.dimensionKey())) return;

        int staleRegions = 0;
        String hoveredPlace = null;
        for (S2CNavAtlasSnapshot.RegionView region : atlas.regions()) {
            if (region.stale()) staleRegions++;
            for (S2CNavAtlasSnapshot.PlaceView place : region.places()) {
                // Block coordinates are floored before the shift so negative values land in the
                // right chunk: centerX -0.5 floors to -1, and -1 >> 4 is chunk -1 rather than 0.
                int chunkX = (int) Math.floor(place.centerX()) >> 4;
                int chunkZ = (int) Math.floor(place.centerZ()) >> 4;
                int dx = chunkX - center.f_45578_;
                int dz = chunkZ - center.f_45579_;
                // Places outside the visible square are skipped, together with their outline and
                // entrances.
                if (Math.abs(dx) > radiusX || Math.abs(dz) > radiusZ) continue;

                int cellX = gridX + (dx + radiusX) * cellSize;
                int cellY = gridY + (dz + radiusZ) * cellSize;
                // The marker is cellSize - 2 clamped to 5..9 pixels. At cellSize 18 it is 9 pixels
                // inset by 4; at cellSize 6 it is 5 pixels inset by 1, so it overruns the cell
                // slightly.
                int markerSize = Math.max(5, Math.min(9, cellSize - 2));
                int markerX = cellX + Math.max(1, (cellSize - markerSize) / 2);
                int markerY = cellY + Math.max(1, (cellSize - markerSize) / 2);
                // markerColor returns RGB without alpha. The outline and marker fill add their own
                // alpha byte, 0xAA and 0xDD.
                int color = markerColor(place.type(), region.stale());
                renderPlaceBounds(gg, place, center, radiusX, radiusZ, color);
                gg.m_280509_(markerX, markerY, markerX + markerSize, markerY + markerSize, 0xDD000000 | color);
                // The letter is drawn only when cells are at least 10 pixels, where it fits above
                // the marker.
                if (cellSize >= 10) gg.m_280137_(this.f_96547_, markerLabel(place.type()),
                        markerX + markerSize / 2, markerY, 0xFFFFFFFF);
                renderEntrances(gg, place, center, radiusX, radiusZ);

                // When several places share the hovered chunk, the last one iterated wins the
                // hover text.
                if (hoveredChunk != null && hoveredChunk.f_45578_ == chunkX && hoveredChunk.f_45579_ == chunkZ) {
                    hoveredPlace = markerLabel(place.type()) + " " + placeName(place.type())
                            + "  suitability " + Math.round(place.suitability() * 100.0D)
                            + "%  entrances " + place.entrances().size()
                            + "  y " + Math.round(place.centerY())
                            + "  region " + region.name()
                            + (region.stale() ? "  [STALE]" : "");
                }
            }
        }

        String status = "Atlas: " + atlas.regions().size() + " regions, " + atlas.placeCount() + " places";
        // An atlas can report regions yet have no places; the status line then says the semantic
        // tiles are still building rather than showing an empty map.
        if (!atlas.regions().isEmpty() && atlas.placeCount() == 0) status += "  nearby semantic tiles are still building";
        if (staleRegions > 0) status += "  stale regions: " + staleRegions;
        gg.m_280056_(this.f_96547_, status, gridX + Math.max(160, gridWidth - 250), 18,
                staleRegions > 0 ? 0xFFFFAA55 : 0xFF99DDFF, false);
        gg.m_280056_(this.f_96547_, "Tactical zones: S sniper  C chokepoint  D defensible room  white dot entrance",
                gridX, gridY + gridHeight + 62, 0xFFBBBBBB, false);
        if (hoveredPlace != null) gg.m_280056_(this.f_96547_, hoveredPlace, gridX, gridY + gridHeight + 74, 0xFFFFFFFF, false);
        // Encounters are drawn last, so their frames overlay the place markers in the same cells.
        renderStrongpointEncounters(gg, atlas, center, radiusX, radiusZ);
    }

    private void renderStrongpointEncounters(GuiGraphics gg, ClientTacticalAtlasView.Snapshot atlas,
                                             ChunkPos center, int radiusX, int radiusZ) {
        int active = 0;
        int suspected = 0;
        String hoveredEncounter = null;
        for (S2CNavAtlasSnapshot.EncounterView encounter : atlas.encounters()) {
            // Released encounters are neither counted nor drawn. Any other non-ACTIVE state counts
            // as suspected.
            if (encounter.state() == StrongpointEncounterState.RELEASED) continue;
            if (encounter.state() == StrongpointEncounterState.ACTIVE) active++;
            else suspected++;
            // Counting happens before the visibility check, so the header totals include
            // encounters outside the visible grid.
            int chunkX = (int) Math.floor(encounter.centerX()) >> 4;
            int chunkZ = (int) Math.floor(encounter.centerZ()) >> 4;
            int dx = chunkX - center.f_45578_;
            int dz = chunkZ - center.f_45579_;
            if (Math.abs(dx) > radiusX || Math.abs(dz) > radiusZ) continue;
            int x = gridX + (dx + radiusX) * cellSize;
            int y = gridY + (dz + radiusZ) * cellSize;
            int color = encounter.state() == StrongpointEncounterState.ACTIVE ? 0xFFFF4466 : 0xFFFFB347;
            // Four bars, top, bottom, left and right, about two pixels thick inset by one, frame
            // the cell without covering its centre marker.
            gg.m_280509_(x + 1, y + 1, x + cellSize - 2, y + 3, color);
            gg.m_280509_(x + 1, y + cellSize - 4, x + cellSize - 2, y + cellSize - 2, color);
            gg.m_280509_(x + 1, y + 1, x + 3, y + cellSize - 2, color);
            gg.m_280509_(x + cellSize - 4, y + 1, x + cellSize - 2, y + cellSize - 2, color);
            if (cellSize >= 12) gg.m_280056_(this.f_96547_,
                    encounter.state() == StrongpointEncounterState.ACTIVE ? "!" : "?",
                    x + cellSize - 7, y + 2, 0xFFFFFFFF, false);
            // The hover text shows the response option and progress only when responseOption is
            // non-empty. Otherwise it shows the response explanation. Evidence age is clamped at 0
            // ticks.
            if (hoveredChunk != null && hoveredChunk.f_45578_ == chunkX && hoveredChunk.f_45579_ == chunkZ) {
                hoveredEncounter = (encounter.state() == StrongpointEncounterState.ACTIVE ? "ACTIVE " : "suspected ")
                        + encounter.type().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                        + "  confidence " + Math.round(encounter.confidence() * 100.0D) + "%"
                        + "  uncertainty +/-" + Math.round(encounter.uncertaintyRadius()) + " blocks"
                        + "  evidence age " + Math.max(0L, atlas.serverTick() - encounter.lastEvidenceTick()) + " ticks"
                        + "  strongest: " + encounter.explanation()
                        + (encounter.responseOption().isEmpty()
                        ? "  response: " + encounter.responseExplanation()
                        : "  response: " + encounter.responseOption() + "/" + encounter.responsePhase()
                        + " " + Math.round(encounter.responseProgress() * 100.0D) + "%"
                        + " (" + encounter.assignedMembers() + " assigned)");
            }
        }
        // The line is kept at least 260 pixels right of gridX so it does not collide with the
        // left-hand header text.
        gg.m_280056_(this.f_96547_, "Strongpoints: " + active + " active  " + suspected + " suspected",
                gridX + Math.max(260, gridWidth - 250), 30, active > 0 ? 0xFFFF6680 : 0xFFFFCC77, false);
        if (hoveredEncounter != null) gg.m_280056_(this.f_96547_, hoveredEncounter,
                gridX, gridY + gridHeight + 84, 0xFFFFDDDD, false);
    }

    private void renderPlaceBounds(GuiGraphics gg, S2CNavAtlasSnapshot.PlaceView place,
                                   ChunkPos center, int radiusX, int radiusZ, int color) {
        // Place bounds are in block coordinates and are converted to chunks by an arithmetic
        // shift, which rounds toward negative infinity.
        int minChunkX = place.bounds().minX() >> 4;
        int maxChunkX = place.bounds().maxX() >> 4;
        int minChunkZ = place.bounds().minZ() >> 4;
        int maxChunkZ = place.bounds().maxZ() >> 4;
        // The box is clamped to the grid rectangle, so a place extending past the view is outlined
        // only where it is visible.
        int minX = Math.max(gridX, gridX + (minChunkX - center.f_45578_ + radiusX) * cellSize);
        // The +1 then -2 ends the outline inside the last chunk's cell, at its right edge minus
        // two pixels, rather than on the next cell's edge.
        int maxX = Math.min(gridX + gridWidth - 1, gridX + (maxChunkX - center.f_45578_ + radiusX + 1) * cellSize - 2);
        int minY = Math.max(gridY, gridY + (minChunkZ - center.f_45579_ + radiusZ) * cellSize);
        int maxY = Math.min(gridY + gridHeight - 1, gridY + (maxChunkZ - center.f_45579_ + radiusZ + 1) * cellSize - 2);
        // A box clamped entirely off one side comes out inverted and is not drawn.
        if (minX > maxX || minY > maxY) return;

        // The outline is a two-pixel frame built from four thin fills, drawn before the marker so
        // the marker covers it.
        int outline = 0xAA000000 | color;
        gg.m_280509_(minX, minY, maxX, minY + 1, outline);
        gg.m_280509_(minX, maxY - 1, maxX, maxY, outline);
        gg.m_280509_(minX, minY, minX + 1, maxY, outline);
        gg.m_280509_(maxX - 1, minY, maxX, maxY, outline);
    }

    private void renderEntrances(GuiGraphics gg, S2CNavAtlasSnapshot.PlaceView place,
                                 ChunkPos center, int radiusX, int radiusZ) {
        for (S2CNavAtlasSnapshot.PointView entrance : place.entrances()) {
            int dx = (entrance.x() >> 4) - center.f_45578_;
            int dz = (entrance.z() >> 4) - center.f_45579_;
            if (Math.abs(dx) > radiusX || Math.abs(dz) > radiusZ) continue;
            // The entrance dot is a 3x3 square offset 2 pixels into the cell containing the
            // entrance, not at its exact block position.
            int x = gridX + (dx + radiusX) * cellSize + 2;
            int y = gridY + (dz + radiusZ) * cellSize + 2;
            gg.m_280509_(x, y, x + 3, y + 3, 0xFFFFFFFF);
        }
    }

    private int markerColor(TacticalPlaceType type, boolean stale) {
        // A stale region greys out every place type. Otherwise each of the three types has its own
        // colour.
        if (stale) return 0x777777;
        return switch (type) {
            case SNIPER_NEST -> 0xE35D6A;
            case CHOKEPOINT -> 0xE8B34A;
            case DEFENSIBLE_ROOM -> 0x4FA7E8;
        };
    }

    private String markerLabel(TacticalPlaceType type) {
        return switch (type) {
            case SNIPER_NEST -> "S";
            case CHOKEPOINT -> "C";
            case DEFENSIBLE_ROOM -> "D";
        };
    }

    private String placeName(TacticalPlaceType type) {
        return switch (type) {
            case SNIPER_NEST -> "sniper nest";
            case CHOKEPOINT -> "chokepoint";
            case DEFENSIBLE_ROOM -> "defensible room";
        };
    }

    /**
     * A left click inside the grid is consumed by the selection logic. Other buttons and clicks
     * outside the grid go to the widgets through the base handler.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left-click picks the two rectangle corners in turn.
        if (button == 0 && selectHovered(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling over the grid zooms and is consumed, whatever the delta's magnitude; one notch
        // changes cellSize by 2.
        if (mouseX >= gridX && mouseX < gridX + gridWidth
                && mouseY >= gridY && mouseY < gridY + gridHeight) {
            if (delta > 0.0D) zoomIn();
            if (delta < 0.0D) zoomOut();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean selectHovered(double mouseX, double mouseY) {
        ChunkPos pos = chunkAt(mouseX, mouseY);
        if (pos == null) return false;

        // Click cycle: the first click sets pos1 and clears pos2, the next sets pos2, and a click
        // when pos1 is unset or isComplete() reports true starts again.
        if (selectionBounds.pos1() == null || selectionBounds.isComplete()) {
            selectionBounds.setPos1(pos);
            selectionBounds.setPos2(null);
        } else {
            selectionBounds.setPos2(pos);
        }
        syncBoxesFromSelection();
        return true;
    }

    private ChunkPos chunkAt(double mouseX, double mouseY) {
        // Null outside the grid, which also lets callers detect clicks that missed it.
        if (mouseX < gridX || mouseX >= gridX + gridWidth || mouseY < gridY || mouseY >= gridY + gridHeight) return null;
        // Integer division picks the column. With gridX 33, cellSize 18 and mouseX 237, (237 - 33)
        // / 18 = 11, which equals radiusX 11 and so the centre column.
        int cellX = ((int) mouseX - gridX) / cellSize;
        int cellZ = ((int) mouseY - gridY) / cellSize;
        ChunkPos center = centerChunk();
        return new ChunkPos(center.f_45578_ + cellX - visibleRadiusX(), center.f_45579_ + cellZ - visibleRadiusZ());
    }

    private ChunkPos centerChunk() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the grid centres on chunk 0,0, so the drawing and the click mapping
        // still agree.
        if (mc.f_91074_ == null) return new ChunkPos(0, 0);
        return mc.f_91074_.m_146902_();
    }

    private void createRegion() {
        int minY;
        int maxY;
        try {
            // Y values are parsed before any selection work, so a bad Y aborts without touching
            // selectionBounds.
            minY = Integer.parseInt(minYBox.m_94155_().trim());
            maxY = Integer.parseInt(maxYBox.m_94155_().trim());
        } catch (NumberFormatException ex) {
            showLocalMessage("minY and maxY must be integers");
            return;
        }

        // Complete typed corners overwrite the clicked selection. If some boxes are filled but do
        // not parse, boundsFromBoxes has already shown the error and Create stops here.
        ChunkSelectionBounds typedBounds = boundsFromBoxes();
        if (typedBounds != null) {
            selectionBounds.setPos1(typedBounds.pos1());
            selectionBounds.setPos2(typedBounds.pos2());
        } else if (hasAnyBoxInput()) {
            return;
        }

        // The message covers both ways of giving corners, because a half-finished click selection
        // also reaches this check.
        if (!selectionBounds.isComplete()) {
            showLocalMessage("Set pos1 and pos2, or click both rectangle corners");
            return;
        }
        if (!selectionBounds.withinIntegerLimit()) {
            showLocalMessage("Selection exceeds Integer.MAX_VALUE chunks");
            return;
        }

        Set<ChunkPos> selectedChunks = selectionBounds.asSet();
        // The name is made unique per call from the wall-clock millisecond time.
        String name = "Nav Region " + System.currentTimeMillis();
        NetworkHandler.sendToServer(new C2SCreateNavRegion(name, selectedChunks, minY, maxY));
        // The screen is closed through the same call the Close button uses, once the request is
        // sent.
        m_7379_();
    }

    private void zoomIn() {
        // Zoom changes only cellSize and the grid fields. Both radii follow because they are
        // derived from gridWidth and gridHeight.
        cellSize = Math.min(MAX_CELL_SIZE, cellSize + 2);
        computeGridBounds();
    }

    private void zoomOut() {
        cellSize = Math.max(MIN_CELL_SIZE, cellSize - 2);
        computeGridBounds();
    }

    private void computeGridBounds() {
        // Keep an odd number of cells visible so the player's current chunk stays centered.
        gridY = GRID_TOP;
        // Leaves 24 pixels of margin on each side, but never goes below one cell, so the division
        // by cellSize later never yields zero cells.
        gridWidth = Math.max(cellSize, this.f_96543_ - 48);
        gridHeight = Math.max(cellSize, this.f_96544_ - GRID_TOP - GRID_BOTTOM_MARGIN);
        gridWidth = (gridWidth / cellSize) * cellSize;
        gridHeight = (gridHeight / cellSize) * cellSize;
        // Example: width 480 and cellSize 18 give 432 pixels, which is 24 cells. That count is
        // even, so it drops to 23 cells (414 pixels) and radiusX becomes 11.
        if ((gridWidth / cellSize) % 2 == 0) gridWidth -= cellSize;
        if ((gridHeight / cellSize) % 2 == 0) gridHeight -= cellSize;
        // Centres the trimmed grid: (480 - 414) / 2 = 33, with a left margin of at least 12
        // pixels.
        gridX = Math.max(12, (this.f_96543_ - gridWidth) / 2);
    }

    private int visibleRadiusX() {
        // Number of cells on each side of the centre column. With 23 columns this is 11, and a
        // single-cell grid gives 0.
        return Math.max(0, gridWidth / cellSize / 2);
    }

    private int visibleRadiusZ() {
        return Math.max(0, gridHeight / cellSize / 2);
    }

    private boolean isChunkLoaded(ChunkPos pos) {
        try {
            // Any exception from the level lookup counts as not loaded, so such a chunk is drawn
            // with the unloaded colour.
            return this.f_96541_ != null && this.f_96541_.f_91073_ != null
                    && this.f_96541_.f_91073_.m_7232_(pos.f_45578_, pos.f_45579_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int chunkFill(boolean selected, boolean playerChunk, boolean loaded) {
        // Selection decides the colour first: green if loaded, red if not. For unselected cells,
        // unloaded wins over the player-chunk colour.
        if (selected && loaded) return 0xAA2E8B57;
        if (selected) return 0xAAB03A3A;
        if (!loaded) return 0xAA3D1515;
        if (playerChunk) return 0xAA34495E;
        return 0xAA1E1E1E;
    }

    private String formatChunk(ChunkPos pos) {
        return pos == null ? "-" : pos.f_45578_ + "," + pos.f_45579_;
    }

    private EditBox chunkCoordBox(int x, int y) {
        EditBox box = new EditBox(this.f_96547_, x, y, 48, 18, Component.m_237113_("chunk"));
        box.m_94199_(12);
        return box;
    }

    private void syncBoxesFromSelection() {
        // Each box shows its corner's coordinate, or is emptied when that corner is unset. This
        // keeps the typed view in step after every click.
        setBox(pos1XBox, selectionBounds.pos1() == null ? null : selectionBounds.pos1().f_45578_);
        setBox(pos1ZBox, selectionBounds.pos1() == null ? null : selectionBounds.pos1().f_45579_);
        setBox(pos2XBox, selectionBounds.pos2() == null ? null : selectionBounds.pos2().f_45578_);
        setBox(pos2ZBox, selectionBounds.pos2() == null ? null : selectionBounds.pos2().f_45579_);
    }

    private void clearSelection() {
        // The boxes are cleared too; otherwise displayBounds would keep showing the old typed
        // corners.
        selectionBounds.clear();
        setBox(pos1XBox, null);
        setBox(pos1ZBox, null);
        setBox(pos2XBox, null);
        setBox(pos2ZBox, null);
    }

    private void setBox(EditBox box, Integer value) {
        // Null empties the box. The null check lets this run before the widgets are built.
        if (box != null) box.m_94144_(value == null ? "" : Integer.toString(value));
    }

    private ChunkSelectionBounds boundsFromBoxes() {
        // Returns null both when no box has input and when parsing fails; callers use
        // hasAnyBoxInput to tell the two cases apart.
        if (!hasAnyBoxInput()) return null;
        try {
            int p1x = Integer.parseInt(pos1XBox.m_94155_().trim());
            int p1z = Integer.parseInt(pos1ZBox.m_94155_().trim());
            int p2x = Integer.parseInt(pos2XBox.m_94155_().trim());
            int p2z = Integer.parseInt(pos2ZBox.m_94155_().trim());
            ChunkSelectionBounds bounds = new ChunkSelectionBounds();
            bounds.setPos1(new ChunkPos(p1x, p1z));
            bounds.setPos2(new ChunkPos(p2x, p2z));
            return bounds;
        } catch (Throwable ignored) {
            showLocalMessage("Chunk pos fields must be integers: p1 x/z and p2 x/z");
            return null;
        }
    }

    private boolean isBlank(EditBox box) {
        // A missing box or missing text counts as blank, the same as whitespace-only input.
        return box == null || box.m_94155_() == null || box.m_94155_().trim().isEmpty();
    }

    private boolean hasAnyBoxInput() {
        return !isBlank(pos1XBox) || !isBlank(pos1ZBox)
                || !isBlank(pos2XBox) || !isBlank(pos2ZBox);
    }

    private ChunkSelectionBounds displayBounds() {
        // Used every frame, so it must not print messages. Hence the silent variant instead of
        // boundsFromBoxes.
        ChunkSelectionBounds typed = boundsFromBoxesSilent();
        return typed == null ? selectionBounds : typed;
    }

    private ChunkSelectionBounds boundsFromBoxesSilent() {
        if (!hasAnyBoxInput()) return null;
        try {
            int p1x = Integer.parseInt(pos1XBox.m_94155_().trim());
            int p1z = Integer.parseInt(pos1ZBox.m_94155_().trim());
            int p2x = Integer.parseInt(pos2XBox.m_94155_().trim());
            int p2z = Integer.parseInt(pos2ZBox.m_94155_().trim());
            ChunkSelectionBounds bounds = new ChunkSelectionBounds();
            bounds.setPos1(new ChunkPos(p1x, p1z));
            bounds.setPos2(new ChunkPos(p2x, p2z));
            return bounds;
        } catch (Throwable ignored) {
            // Unlike boundsFromBoxes, a parse failure falls back to the clicked selection, so
            // half-typed corners still show the clicked rectangle.
            return selectionBounds;
        }
    }

    private void showLocalMessage(String message) {
        Minecraft mc = Minecraft.m_91087_();
        // Messages go only to the local player's display. Without a player they are dropped.
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(message), false);
    }
}
