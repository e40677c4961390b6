import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/** The quest book: the quests the map offers, the quests done and the quests under way. */
final class EventManager {
    GameView view;

    // Point(quest id, kind) for each quest of reply 1002
    Vector records = new Vector();

    // Short ids of the quests done
    Vector doneIds = new Vector();

    // ResourceHeader of each quest under way
    Vector activeEvents = new Vector();

    // The quests /quest.dat defines, by Short id: {header bytes, title, description}. The file is
    // short n, then n x {short length; the header in ResourceHeader's layout; UTF description}. In
    // the header, goalType is the goal (0 talk, 1 bring count x item values[0], 2 reach level count)
    // and goalReached is set once refresh finds the goal reached.
    static Hashtable quests;

    // the quest triggerEvent offered last, which acceptEvent takes on
    short offered;

    EventManager(GameView view) {
        this.view = view;
    }

    final void markDone(short id) {
        if (!isDone(id)) {
            doneIds.addElement(new Short(id));
        }
    }

    final boolean isDone(short id) {
        for (int i = 0; i < doneIds.size(); i++) {
            if (((Short) doneIds.elementAt(i)).shortValue() == id) {
                return true;
            }
        }
        return false;
    }

    final void activateEvent(ResourceHeader header) {
        activeEvents.addElement(header);
    }

    final ResourceHeader findEvent(short id) {
        for (int i = 0; i < activeEvents.size(); i++) {
            ResourceHeader header = (ResourceHeader) activeEvents.elementAt(i);
            if (header.id == id) {
                return header;
            }
        }
        return null;
    }

    final boolean hasActive(short id) {
        return findEvent(id) != null;
    }

    final void abandonEvent(short id) {
        String title = title(id);
        activeEvents.removeElement(findEvent(id));
        GameView.game.message = "\u653e\u5f03\u4e86\u4efb\u52a1\uff1a" + title;
        GameView.game.selectedIndex = 0;
    }

    final void completeEvent(short id) {
        String title = title(id);
        activeEvents.removeElement(findEvent(id));
        markDone(id);
        GameView.game.message = "\u5b8c\u6210\u4e86\u4efb\u52a1\uff1a" + title;
        GameView.game.selectedIndex = 0;
    }

    /** Offers a quest that /quest.dat defines (state 99); an id it does not define does nothing. */
    final void triggerEvent(short id) {
        Object[] quest = quest(id);
        if (quest == null) {
            return;
        }
        offered = id;
        GameView.game.message = quest[1] + "\uff1a" + quest[2];
        GameView.game.selectedIndex = 0;
        GameView.game.menuCursor = 0;
        GameView.game.state = 99;
    }

    /** Takes on the quest offered last, and tells the server (524, action 3). */
    final void acceptEvent() {
        Object[] quest = quest(offered);
        if (quest == null || hasActive(offered) || isDone(offered)) {
            return;
        }
        activateEvent(new ResourceHeader((byte[]) quest[0]));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeShort(offered);
            out.writeByte(3);
            out.close();
            view.network.post(524, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the goal of a quest under way is reached. */
    final boolean isGoalReached(ResourceHeader header) {
        if (header.values == null) {
            return false;
        }
        switch (header.goalType) {
            case 0:
                return true;
            case 1:
                return GameView.players[0].countInBag((short) header.values[0]) >= header.count;
            case 2:
                return GameView.players[0].level >= header.count;
            default:
                return false;
        }
    }

    /** After a level-up: each quest under way whose goal is now reached is announced once. */
    final void refresh() {
        for (int i = 0; i < activeEvents.size(); i++) {
            ResourceHeader header = (ResourceHeader) activeEvents.elementAt(i);
            if (header.goalReached == 0 && isGoalReached(header)) {
                header.goalReached = 1;
                synchronized (GameView.game.messageQueue) {
                    GameView.game.messageQueue.addElement("\u4efb\u52a1\u300c" + header.title + "\u300d\u53ef\u4ee5\u5b8c\u6210\u4e86\u3002");
                }
            }
        }
    }

    private String title(short id) {
        ResourceHeader header = findEvent(id);
        if (header != null) {
            return header.title;
        }
        Object[] quest = quest(id);
        return quest == null ? "" : (String) quest[1];
    }

    /** The definition of a quest, or null. */
    private static Object[] quest(short id) {
        if (quests == null) {
            quests = new Hashtable();
            byte[] data = GameView.game.loadResource("/quest.dat");
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    byte[] header = new byte[in.readShort()];
                    in.readFully(header);
                    ResourceHeader quest = new ResourceHeader(header);
                    quests.put(new Short(quest.id), new Object[] { header, quest.title, in.readUTF() });
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (Object[]) quests.get(new Short(id));
    }
}
