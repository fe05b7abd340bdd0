// Stand-in for Minecraft's server player.
package net.minecraft;

import java.util.UUID;

public record class_3222(class_2561 method_5477, UUID method_5667) {
}
