/*
 * Lists the user's cards in a RecyclerView; each row shows a thumbnail from the shared
 * BitmapFragment, the card number and whether the card is enabled. The notice above the list is
 * chosen once, at view creation, from the barred and limited arguments and the card count. For a
 * barred account the rows are disabled and ignore clicks; otherwise a click passes the card and
 * its image view to the Listener. setCards does not refresh the adapter, so cards set after the
 * view exists appear only after notifyCardItemChange or a rebuilt view.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.PreAuthCard;

/**
 * The user's debit cards. A notice tells when the account is barred (the cards can only be seen)
 * or limited, or when there are no cards; a click on a card opens it.
 */
public class IbKeyCardPreAuthListFragment extends IbKeyBaseFragment {
    private static final String BARRED = "IbKeyCardPreAuthListFragment.barred";
    private static final String LIMITED = "IbKeyCardPreAuthListFragment.limited";

    /**
     * Starts as an empty array so getItemCount and the notice work before setCards is called.
     */
    private PreAuthCard[] m_cards = new PreAuthCard[0];
    private BitmapFragment m_bitmapFragment;
    private Listener m_listener;
    /**
     * Null while there is no view; notifyCardItemChange then does nothing.
     */
    private CardAdapter m_adapter;

    public interface Listener {
        void onCardClicked(PreAuthCard card, View cardView);
    }

    /**
     * The flags go into the arguments so they survive recreation with the fragment.
     */
    public static IbKeyCardPreAuthListFragment createFragment(boolean barred, boolean limited) {
        IbKeyCardPreAuthListFragment fragment = new IbKeyCardPreAuthListFragment();
        Bundle args = createBundle(R.string.IBKEY_DEBITCARD_CARDS_TITLE);
        args.putBoolean(BARRED, barred);
        args.putBoolean(LIMITED, limited);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCards(PreAuthCard[] cards) {
        m_cards = cards;
    }

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
    }

    public void setOnIbKeyCardPreAuthListListener(Listener listener) {
        m_listener = listener;
    }

    /** The card changed (e.g. was disabled); null when it is not known which. */
    public void notifyCardItemChange(PreAuthCard card) {
        // With no view there is nothing to refresh; a new view binds from m_cards anyway.
        if (m_adapter == null) {
            return;
        }
        for (int i = 0; i < m_cards.length; i++) {
            // Compares identity: only the same instance as in m_cards matches, so an equal card
            // from another array falls through to a full refresh.
            if (m_cards[i] == card) {
                m_adapter.notifyItemChanged(i);
                return;
            }
        }
        // Reached for null or an unmatched card: every row is bound again.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_card_list_fragment, container, false);
        boolean barred = getArguments().getBoolean(BARRED);
        boolean limited = getArguments().getBoolean(LIMITED);
        TextView notice = root.findViewById(R.id.cardListNotice);
        // Barred wins over limited, which wins over an empty list. For example, barred and limited
        // together show the barred notice, and an unrestricted account with no cards shows the no
        // cards notice. 0 means no notice.
        int noticeId = barred ? R.string.IBKEY_DEBITCARD_ACCOUNT_BARRED : limited ? R.string.IBKEY_DEBITCARD_ACCOUNT_LIMITED
                : m_cards.length == 0 ? R.string.IBKEY_DEBITCARD_NO_CARDS : 0;
        if (noticeId == 0) {
            notice.setVisibility(View.GONE);
        } else {
            notice.setText(noticeId);
        }
        RecyclerView list = root.findViewById(R.id.cardRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Rows can be opened only when the account is not barred.
        m_adapter = new CardAdapter(!barred);
        list.setAdapter(m_adapter);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_adapter = null;
    }

    private class CardAdapter extends RecyclerView.Adapter<CardHolder> {
        private final boolean m_clickable;

        CardAdapter(boolean clickable) {
            m_clickable = clickable;
        }

        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ibkey_card_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            // Final so the click listener below captures this row's card.
            final PreAuthCard card = m_cards[position];
            // The thumbnail width is part of the bitmap cache key, so thumbnails and the larger
            // card picture are cached apart.
            int width = getResources().getDimensionPixelSize(R.dimen.ibkey_card_thumbnail_width);
            if (m_bitmapFragment != null) {
                holder.m_image.setImageBitmap(m_bitmapFragment.getCardBitmap(card, width));
            }
            // The name is unique per prn; the card screen needs the same name to animate this
            // image into its picture.
            ViewCompat.setTransitionName(holder.m_image, "card_" + card.getPrn());
            holder.m_number.setText(card.getDisplayPrn());
            holder.m_state.setText(card.isDisabled() ? R.string.IBKEY_DEBITCARD_DISABLED : R.string.IBKEY_DEBITCARD_ENABLED);
            // Shows the row as disabled for a barred account; the click listener checks
            // m_clickable again as well.
            holder.itemView.setEnabled(m_clickable);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_clickable && m_listener != null) {
                        // The image view goes with the card so the owner can use it as the shared
                        // element of the transition.
                        m_listener.onCardClicked(card, holder.m_image);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return m_cards.length;
        }
    }

    private static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView m_image;
        final TextView m_number;
        final TextView m_state;

        CardHolder(View itemView) {
            super(itemView);
            m_image = itemView.findViewById(R.id.cardImage);
            m_number = itemView.findViewById(R.id.cardNumber);
            m_state = itemView.findViewById(R.id.cardState);
        }
    }
}
