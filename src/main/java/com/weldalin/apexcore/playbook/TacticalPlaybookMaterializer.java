/*
 * Turns a compiled playbook into blocks in a server level and registers a navigation region around
 * what was built. build first checks that every floor fits inside the level's build height. Then,
 * floor by floor, it clears each cell's air space and lays floors, walls, windows, cover, doors,
 * ladders and ceilings from a palette resolved from registry ids. While placing, it grows a
 * bounding box, requests every chunk under that box, reuses an equivalent nav region or creates
 * one, persists the manager snapshot and hands the region to the build scheduler. The box and the
 * region id are returned in a BuildResult.
 */
package com.weldalin.apexcore.playbook;

import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.NavRegionBuildScheduler;
import com.weldalin.apexcore.nav.NavRegionManager;
import com.weldalin.apexcore.nav.NavRegionSavedData;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.registries.ForgeRegistries;

public final class TacticalPlaybookMaterializer {
	private TacticalPlaybookMaterializer() {}

	/**
	 * Resolving the palette throws for any unknown id, so this checks all seven palette entries,
	 * not only the door. The door must be a DoorBlock because placeDoor sets its half and facing
	 * properties.
	 */
	public static void validatePalette(TacticalPlaybookScenario scenario) {
		if (scenario == null) throw new IllegalArgumentException("Scenario is required");
		Palette palette = Palette.resolve(scenario.building().palette());
		if (!(palette.door() instanceof DoorBlock)) {
			throw new IllegalArgumentException("Palette door must resolve to a Minecraft DoorBlock");
		}
	}

	public static BuildResult build(ServerLevel level, TacticalPlaybookCompiler.CompiledPlaybook compiled, UUID creator) {
		var scenario = compiled.scenario();
		validatePalette(scenario);
		Palette p = Palette.resolve(scenario.building().palette());
		// Each grid cell becomes a scale by scale square of columns; e.g. scale 3, cell x 2 and
		// anchorX 100 cover x 106 to 108.
		int scale = scenario.map().cellSizeBlocks();
		// Smallest baseY across all floors; ladder cells on any higher floor are treated as shaft
		// continuations. An empty floor list gives 0, and the no-cells check below then rejects
		// the playbook.
		int lowestFloor = scenario.building().floors().stream()
				.mapToInt(TacticalPlaybookScenario.Floor::baseY)
				.min()
				.orElse(0);
		for (var floor : scenario.building().floors()) {
			int bottom = compiled.anchorY() + floor.baseY();
			// top is the ceiling layer, one above the room's air space; e.g. anchorY 64, baseY 4
			// and roomHeight 3 give bottom 68 and top 72, which must stay below the level's upper
			// limit. Every floor is checked before any block changes, so a playbook that is too
			// tall fails without a half-built structure.
			int top = bottom + floor.roomHeight() + 1;
			if (bottom < level.m_141937_() || top >= level.m_151558_()) {
				throw new IllegalArgumentException("Floor " + floor.label() + " would exceed build height "
						+ level.m_141937_() + ".." + (level.m_151558_() - 1));
			}
		}
		// Running bounding box, seeded with extreme values so the first cell sets it; minX still
		// at MAX_VALUE afterwards means no cell was placed.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (var floor : scenario.building().floors()) {
			int y = compiled.anchorY() + floor.baseY();
			// Clearing runs for every cell of the floor before any contents are placed, so
			// leftover blocks from earlier builds are removed without wiping supports of
			// neighbouring ladders.
			for (var cell : floor.cells()) {
				int cx0 = compiled.anchorX() + cell.x() * scale;
				int cz0 = compiled.anchorZ() + cell.z() * scale;
				for (int dx = 0; dx < scale; dx++) {
					for (int dz = 0; dz < scale; dz++) {
						clearRoom(level, new BlockPos(cx0 + dx, y, cz0 + dz), floor.roomHeight());
					}
				}
			}
			for (var cell : floor.cells()) {
				int x0 = compiled.anchorX() + cell.x() * scale;
				int z0 = compiled.anchorZ() + cell.z() * scale;
				for (int dx = 0; dx < scale; dx++) {
					for (int dz = 0; dz < scale; dz++) {
						BlockPos base = new BlockPos(x0 + dx, y, z0 + dz);
						boolean upperLadderShaft = cell.type() == TacticalPlaybookScenario.CellType.LADDER
								&& floor.baseY() > lowestFloor;
						if (upperLadderShaft) {
							// Ladder cells above the lowest storey leave an opening in the floor for the shaft.
							level.m_7471_(base, false);
						} else {
							// Flag 3 both updates neighbouring blocks and sends the change to
							// clients.
							level.m_7731_(base, p.floor().m_49966_(), 3);
						}
						switch (cell.type()) {
							case WALL -> fillColumn(level, base, floor.roomHeight(), p.wall().m_49966_());
							case WINDOW -> fillColumn(level, base, floor.roomHeight(), p.window().m_49966_());
							case COVER -> level.m_7731_(base.m_7494_(), p.cover().m_49966_(), 3);
							// placeDoor puts the two door halves on the two blocks above this
							// floor block.
							case DOOR -> placeDoor(level, base, p.door(), direction(cell.facing()));
								// The shaft flag is passed as includeBase, so the ladder also
								// fills the hole just opened in this floor layer and joins the
								// ladder coming up from the storey below.
								case LADDER -> placeLadder(level, base, floor.roomHeight(), p.support(),
										direction(cell.facing()), upperLadderShaft);
							case FLOOR -> {
							}
						}
						// Ladder cells get no ceiling block, so the shaft stays open into the
						// storey above.
						if (floor.ceiling() && cell.type() != TacticalPlaybookScenario.CellType.LADDER) {
							level.m_7731_(base.m_6630_(floor.roomHeight() + 1), p.ceiling().m_49966_(), 3);
						}
					}
				}
				// Bounds are widened once per cell; maxY always includes the ceiling layer, even
				// on floors built without a ceiling.
				minX = Math.min(minX, x0);
				maxX = Math.max(maxX, x0 + scale - 1);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y + floor.roomHeight() + 1);
				minZ = Math.min(minZ, z0);
				maxZ = Math.max(maxZ, z0 + scale - 1);
			}
		}
		if (minX == Integer.MAX_VALUE) throw new IllegalArgumentException("Playbook has no building cells");
		Set<ChunkPos> chunks = new LinkedHashSet<>();
		// The shift by 4 is arithmetic, so it floors for negative coordinates too: x -1 maps to
		// chunk -1 and x 15 to chunk 0. The set keeps the chunks in insertion order.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				level.m_6325_(cx, cz);
				chunks.add(new ChunkPos(cx, cz));
			}
		}
		String dimension = level.m_46472_().m_135782_().toString();
		// The region's height range pads the build by one block below and above, clamped to the
		// level's build limits; e.g. minY 68 gives 67.
		int regionMinY = Math.max(level.m_141937_(), minY - 1);
		int regionMaxY = Math.min(level.m_151558_() - 1, maxY + 1);
		// A region already covering the same dimension, chunks and height range is reused, so
		// rebuilding a playbook in the same place does not add another region.
		NavRegion region = NavRegionManager.findEquivalent(dimension, chunks, regionMinY, regionMaxY)
				.orElse(null);
		if (region == null) {
			// Without a creator, the owner is a name-based UUID made from the scenario id, so the
			// same playbook always maps to the same UUID.
			region = NavRegionManager.create("playbook-" + scenario.metadata().id(), dimension, chunks,
					regionMinY, regionMaxY, level.m_141937_(), level.m_151558_() - 1,
					creator == null ? UUID.nameUUIDFromBytes(scenario.metadata().id().getBytes(StandardCharsets.UTF_8)) : creator,
					level.m_46467_());
		}
		// The saved data is replaced after the possible create, so a newly created region is part
		// of the stored snapshot.
		NavRegionSavedData.get(level.m_7654_()).replace(NavRegionManager.snapshot());
		NavRegionBuildScheduler.resumeOrAttach(level, region, null);
		return new BuildResult(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), region.id());
	}

	private static void clearRoom(ServerLevel level, BlockPos base, int height) {
		// Only layers 1 to height above the floor layer are removed; the floor layer and the
		// ceiling layer are left for the placing pass to set.
		for (int dy = 1; dy <= height; dy++) level.m_7471_(base.m_6630_(dy), false);
	}

	private static void fillColumn(ServerLevel level, BlockPos base, int height, BlockState state) {
		for (int dy = 1; dy <= height; dy++) level.m_7731_(base.m_6630_(dy), state, 3);
	}

	private static void placeDoor(ServerLevel level, BlockPos base, Block door, Direction facing) {
		if (!(door instanceof DoorBlock)) {
			throw new IllegalArgumentException("Palette door must be a DoorBlock");
		}
		// Both halves are set explicitly with the same facing and their own half value: lower at
		// one block above the floor, upper at two.
		BlockState lower = door.m_49966_()
				.m_61124_(DoorBlock.f_52726_, facing)
				.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
		BlockState upper = lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER);
		level.m_7731_(base.m_7494_(), lower, 3);
		level.m_7731_(base.m_6630_(2), upper, 3);
	}

	/** Places a ladder column backed by support blocks on the side opposite its facing; includeBase also covers the floor level. */
	private static void placeLadder(ServerLevel level, BlockPos base, int height, Block support,
			Direction facing, boolean includeBase) {
		// At each height the support is set before the ladder, so the ladder always has a solid
		// block behind it; e.g. facing NORTH puts the supports one block to the south.
		Direction supportSide = facing.m_122424_();
		for (int dy = includeBase ? 0 : 1; dy <= height; dy++) {
			BlockPos ladderPos = base.m_6630_(dy);
			level.m_7731_(ladderPos.m_121945_(supportSide), support.m_49966_(), 3);
			level.m_7731_(ladderPos,
					Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing),
					3);
		}
	}

	/**
	 * Maps the scenario's four facings one to one onto the game's horizontal directions.
	 */
	private static Direction direction(TacticalPlaybookScenario.Facing facing) {
		return switch (facing) {
			case NORTH -> Direction.NORTH;
			case EAST -> Direction.EAST;
			case SOUTH -> Direction.SOUTH;
			case WEST -> Direction.WEST;
		};
	}

	private record Palette(Block floor, Block wall, Block ceiling, Block door,
			Block window, Block cover, Block support) {
		private static Palette resolve(TacticalPlaybookScenario.BlockPalette p) {
			return new Palette(block(p.floor()), block(p.wall()), block(p.ceiling()), block(p.door()),
					block(p.window()), block(p.cover()), block(p.connectorSupport()));
		}

		/**
		 * Forge's registry returns its default block rather than null for an unknown id, so both
		 * results are rejected.
		 */
		private static Block block(String id) {
			var block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(id));
			if (block == null || block == Blocks.f_50016_) {
				throw new IllegalArgumentException("Unknown or unsafe palette block: " + id);
			}
			return block;
		}
	}

	/**
	 * Inclusive corners of the built box, ceiling layers included, plus the id of the nav region
	 * that was reused or created.
	 */
	public record BuildResult(BlockPos min, BlockPos max, UUID navRegionId) {}
}
