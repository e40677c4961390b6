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
        activeEvents.removeElement(findEvent(id));
    }

    final void completeEvent(short id) {
        abandonEvent(id);
        markDone(id);
    }

    final void triggerEvent(short id) {
    }

    final boolean canTrigger(ResourceHeader header) {
        return false;
    }

    final void refresh() {
    }
}
