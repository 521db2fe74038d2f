/*
 * Replays a script of steps against one shared Host, printing each step as "> line" and then every
 * broadcast the app has sent since the previous step. Each line either copies a file into the
 * app's storage or builds an explicit Intent from its words and starts it. After every step the
 * host is settled, so the broadcast list is complete before it is printed.
 */
package com.zentedor.aghaniclassic;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's start, left out of the test run: runs the steps of the file named by -Dintents in one
 * app, with Host doing Android's part, and prints each step and every broadcast that the app
 * sends, one a line. A step is a service start as `adb shell am startservice` takes it (the
 * service's simple name, the action, then --es KEY TEXT, --ez KEY true|false, --el KEY NUMBER or
 * --ei KEY NUMBER|@array/NAME), or `push LOCAL NAME`, which copies a local file into the app's
 * private files, as `adb push` would. Lines that start with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Counts broadcasts printed so far across all steps, so each step prints only the new tail
        // of the host's list.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            // A blank line splits to a single empty word, which the check below skips.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("push")) {
                Files.copy(Paths.get(words[1]), host.app.getFileStreamPath(words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Intent intent = new Intent(words[1]).setClassName(host.app, "com.zentedor.aghaniclassic." + words[0]);
                // Extras are read as flag, key, value triples from index 2. An incomplete trailing
                // triple is ignored: with 7 words, i reaches 5 and 5 + 2 < 7 fails.
                for (int i = 2; i + 2 < words.length; i += 3) {
                    String key = words[i + 1];
                    String value = words[i + 2];
                    if (words[i].equals("--es")) {
                        intent.putExtra(key, value);
                    } else if (words[i].equals("--ez")) {
                        intent.putExtra(key, Boolean.parseBoolean(value));
                    } else if (words[i].equals("--el")) {
                        intent.putExtra(key, Long.parseLong(value));
                    } else if (words[i].equals("--ei")) {
                        // An @ value resolves a resource name such as "array/NAME" to its id.
                        // getIdentifier returns 0 when no such resource exists.
                        intent.putExtra(key, value.startsWith("@")
                                ? host.app.getResources().getIdentifier(value.substring(1), null, host.app.getPackageName())
                                : Integer.parseInt(value));
                    } else {
                        throw new IllegalArgumentException("not an extra: " + words[i]);
                    }
                }
                host.start(intent);
            }
            // Runs after a push too, so work still pending from earlier steps can finish.
            host.settle();
            for (List<Intent> sent = host.broadcasts(); printed < sent.size(); printed++) {
                StringBuilder described = new StringBuilder(sent.get(printed).getAction());
                Bundle extras = sent.get(printed).getExtras();
                // Sorting the keys gives each broadcast a stable line.
                for (String key : extras != null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
                    described.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(described);
            }
        }
    }
}
