package monterey.brooklyn;

import java.io.Serializable;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BasicActorRef;

/**
 * Test actor: answers "re:ID:MESSAGE:COUNT" to a sender (COUNT: messages it has received, which
 * moves with it); "spawn:ID" asks for a new actor; "to:ID:MESSAGE" sends MESSAGE to actor ID.
 */
public class EchoActor implements Actor, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The context is not serialized with the actor, so init must supply it.
     */
    private transient ActorContext context;
    private int received;

    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object message, ActorRef sender) {
        // Every message is counted, including spawns and answers. The count is serialized, so it
        // survives a move.
        received++;
        String text = String.valueOf(message);
        if (text.startsWith("spawn:")) {
            // 6 is the length of "spawn:".
            context.newActor(spec(text.substring(6)));
        } else if (text.startsWith("to:")) {
            // The limit of 3 keeps colons in the message. "to:target:a:b" gives id "target" and
            // message "a:b".
            String[] parts = text.split(":", 3);
            context.sendTo(new BasicActorRef(parts[1]), parts[2]);
        } else if (sender != null && !text.startsWith("re:")) {
            context.sendTo(sender, "re:" + context.getSelf().getId() + ":" + text + ":" + received);
        }
    }

    public static ActorSpec spec(String id) {
        return new ActorSpec(EchoActor.class.getName(), null, null, null, ActorSpec.ActorMovability.MOVABLE).id(id);
    }
}
