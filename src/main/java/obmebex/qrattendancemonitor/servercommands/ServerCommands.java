/*
 * Base command holding the id, name and slug sent by the server; subclasses override
 * executeCommand to schedule their work.
 */
package obmebex.qrattendancemonitor.servercommands;

import android.content.Context;

public class ServerCommands {

    private String command_id;
    private String command_name;
    private String command_slug;

    public ServerCommands(String id, String name, String slug) {
        command_id = id;
        command_name = name;
        command_slug = slug;
    }

    public String getCommandId() {
        return command_id;
    }

    public String getCommandName() {
        return command_name;
    }

    public String getCommandSlug() {
        return command_slug;
    }

    /**
     * Does nothing and never calls callback, so a plain ServerCommands instance triggers no
     * completion report.
     */
    public void executeCommand(Context context, Runnable callback) {

    }
}
