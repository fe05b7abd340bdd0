// Stand-in for Minecraft's player manager; broadcasts go to the console.
package net.minecraft;

import java.util.List;

public record class_3324(List<class_3222> method_14571) {

    public void method_43514(class_2561 message, boolean overlay) {
        System.out.println(message.getString());
    }
}
