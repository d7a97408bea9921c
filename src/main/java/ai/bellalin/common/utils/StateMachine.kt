/*
 * A generic finite state machine whose transitions are stored in a table of state to event to next
 * state. handleEvent moves to the next state only when the current state has an entry for the
 * event, and then calls successBlock with that event. Transitions must be added before events are
 * handled.
 */
package ai.bellalin.common.utils

class StateMachine<T, W> private constructor(private var graph: StateGraph<T, W>) {
    companion object StateMachineFactory {

        private val TAG = StateMachine::class.java.simpleName

        fun <T, W> create(initialState: T, successBlock: (W) -> Unit) = StateMachine(
            StateGraph(initialState, successBlock)
        )

        fun <T, W> create(initialState: T) = StateMachine<T, W>(
            StateGraph(initialState) {}
        )
    }

    fun addTransition(from: T, event: W, to: T) {
        graph.addTransition(from, event, to)
    }

    fun getState(): T {
        return graph.currentState
    }

    fun handleEvent(event: W): Boolean {
        return graph.handleEvent(event)
    }

    class StateGraph<T, W>(var currentState: T, val successBlock: (W) -> Unit) {

        private val transitions: HashMap<T, HashMap<W, T>> = hashMapOf()

        /**
         * Adding the same from and event again replaces the earlier target.
         */
        fun addTransition(from: T, event: W, to: T) {
            if (!transitions.contains(from))
                transitions[from] = hashMapOf()
            transitions[from]?.put(event, to)
        }

        fun handleEvent(event: W): Boolean {
            return if (canHandle(event)) {
                // canHandle has just found the entry. successBlock runs after the state changes,
                // so it sees the new state. For example, with A on e going to B, handleEvent(e)
                // moves to B and returns true; a second handleEvent(e) from B returns false and
                // the state stays B.
                currentState = transitions[currentState]?.get(event)!!
                successBlock(event)
                true
            } else {
                Logger.iLog(TAG, "Invalid event that is not supported by the state machine")
                false
            }
        }

        fun canHandle(event: W): Boolean {
            return transitions[currentState] != null && transitions[currentState]!!.containsKey(event)
        }

    }
}
