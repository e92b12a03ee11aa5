/*
 * Routes a view click to one of the ButtonPanel static click handlers, chosen by the action code
 * fixed at construction, so one listener class can serve many buttons. The chosen handler receives
 * the stored listener and the clicked view.
 */
package es.caldetro.game.ui.widgets;

public final class ButtonPanelClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the handler: 0 through 9 map to the first through tenth handlers in order, and any
     * other value, including negative ones, reaches the eleventh.
     */
    public final int action;
    /**
     * Passed unchanged to the chosen handler; nothing here checks it for null.
     */
    public final ButtonPanel.Listener listener;

    public ButtonPanelClickListener(ButtonPanel.Listener listener, int action) {
        this.action = action;
        this.listener = listener;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Example: action 3 runs onFourthButtonClick, while action 10 or -1 falls to the default
        // branch.
        switch (action) {
            case 0: {
                ButtonPanel.onFirstButtonClick(listener, view);
                break;
            }
            case 1: {
                ButtonPanel.onSecondButtonClick(listener, view);
                break;
            }
            case 2: {
                ButtonPanel.onThirdButtonClick(listener, view);
                break;
            }
            case 3: {
                ButtonPanel.onFourthButtonClick(listener, view);
                break;
            }
            case 4: {
                ButtonPanel.onFifthButtonClick(listener, view);
                break;
            }
            case 5: {
                ButtonPanel.onSixthButtonClick(listener, view);
                break;
            }
            case 6: {
                ButtonPanel.onSeventhButtonClick(listener, view);
                break;
            }
            case 7: {
                ButtonPanel.onEighthButtonClick(listener, view);
                break;
            }
            case 8: {
                ButtonPanel.onNinthButtonClick(listener, view);
                break;
            }
            case 9: {
                ButtonPanel.onTenthButtonClick(listener, view);
                break;
            }
            default: {
                ButtonPanel.onEleventhButtonClick(listener, view);
                break;
            }
        }
    }
}
