/*
 * Shows each product as a card with its especificacao, a price chosen by dentroEstado, and a stock
 * line only when stock is above zero, and hands the tapped product to the listener. Rows are drawn
 * from produtoListFiltrada, not from produtoList directly. The Filter rebuilds that list from
 * produtoList on a worker thread and swaps it in on publish, so clicks, binding and the item count
 * all use positions in the same filtered list.
 */
package br.com.tallevel.makawtecnico.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.makawtecnico.R;
import br.com.tallevel.makawtecnico.entity.ItemPedidoOS;
import br.com.tallevel.makawtecnico.entity.Produto;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products the technician can add to an OS. The list given to the constructor is the
 * caller's own: after filling it, the caller calls notifyDataSetChanged. The filter keeps the
 * products whose especificacao contains the typed text, ignoring case.
 */
public class ListProdutosEmpresaAdapter extends RecyclerView.Adapter<ListProdutosEmpresaAdapter.ProdutoViewHolder> implements Filterable {
    private Context context;
    private List<Produto> produtoList;
    /**
     * Starts as the very list the caller passed, so before any search the caller's own additions
     * appear after notifyDataSetChanged. After a non-empty search it points to a separate list
     * that no longer follows produtoList.
     */
    private List<Produto> produtoListFiltrada;
    private ListProdutosEmpresaListener listener;
    // 1 means in-state: rows show precoVenda, otherwise precoVendaForaEstado.
    private int dentroEstado;

    public interface ListProdutosEmpresaListener {
        void onProdutoSelected(Produto produto);
    }

    public ListProdutosEmpresaAdapter(Context context, List<Produto> produtoList, ListProdutosEmpresaListener listener, int dentroEstado, ArrayList<ItemPedidoOS> itensJaNaOS) {
        this.context = context;
        this.produtoList = produtoList;
        this.produtoListFiltrada = produtoList;
        this.listener = listener;
        this.dentroEstado = dentroEstado;
    }

    public class ProdutoViewHolder extends RecyclerView.ViewHolder {
        public TextView especificacao, valor, estoque;

        public ProdutoViewHolder(View view) {
            super(view);
            especificacao = view.findViewById(R.id.card_produto_empresa_especificacao);
            valor = view.findViewById(R.id.card_produto_empresa_valor);
            estoque = view.findViewById(R.id.card_produto_empresa_estoque);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up in the filtered list, so while a search is active
                    // the product handed over is the one shown in that row, not the one at the
                    // same index of produtoList.
                    listener.onProdutoSelected(produtoListFiltrada.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public ProdutoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.card_view_produto_empresa, parent, false);
        return new ProdutoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProdutoViewHolder holder, int position) {
        Produto produto = produtoListFiltrada.get(position);

        holder.especificacao.setText(produto.getEspecificacao());
        // dentroEstado 1 shows precoVenda; any other value, including 0 or 2, shows
        // precoVendaForaEstado. The number is printed by String.valueOf with no currency
        // formatting.
        holder.valor.setText("Valor: ".concat(String.valueOf(dentroEstado == 1 ? produto.getPrecoVenda() : produto.getPrecoVendaForaEstado())));

        // Only the technician's stock items (manutenção) come with a stock count.
        if (produto.getEstoque() > 0) {
            holder.estoque.setText("Estoque: ".concat(String.valueOf(produto.getEstoque())));
            holder.estoque.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the visibility is set on every bind. Without this a row
            // that once showed stock would keep its old text visible.
            holder.estoque.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return produtoListFiltrada.size();
    }

    @Override
    public Filter getFilter() {
        return filtro;
    }

    private Filter filtro = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Android runs performFiltering on a worker thread, so it only reads produtoList and
            // builds a result. The adapter field is replaced in publishResults on the main thread.
            String busca = charSequence.toString().toLowerCase();
            List<Produto> filtrada;

            if (busca.isEmpty()) {
                // An empty query returns produtoList itself rather than a copy, which links the
                // rows to the caller's list again.
                filtrada = produtoList;
            } else {
                filtrada = new ArrayList<>();
                for (Produto produto : produtoList) {
                    // Substring match after lower-casing both sides: the query "cabo" keeps "Cabo
                    // HDMI" and "Suporte p/ cabo" but not "Fonte".
                    if (produto.getEspecificacao().toLowerCase().contains(busca)) {
                        filtrada.add(produto);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filtrada;
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            produtoListFiltrada = (List<Produto>) filterResults.values;
            notifyDataSetChanged();
        }
    };
}
