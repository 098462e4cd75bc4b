/*
 * Mutable data holder for one product record, with a getter and setter per field and no other
 * logic or validation. It carries id, especificacao, precoVenda and finalidade under the same
 * names and types as ItemManutencao and ItemPedidoOS, four Boolean flags, an int stock count and
 * fourteen price fields kept as text. Nothing is initialized, so unset fields read null and
 * estoque reads 0.
 */
package br.com.tallevel.makawtecnico.entity;

public class Produto {
	private String id;
	private String especificacao;
	private String precoVenda;
	private String finalidade;
	/**
	 * The four flags are Boolean wrappers, so each has three states: true, false, or null when
	 * never set; unboxing a null flag into a boolean throws NullPointerException.
	 */
	private Boolean venda;
    private Boolean locacao;
    private Boolean comodato;
    private Boolean reposicao;
    /**
     * Primitive int, so stock reads 0 both when never set and when truly zero; the two cannot be
     * told apart.
     */
    private int estoque;
    /**
     * Price fields come in pairs, a base field and a ForaEstado counterpart; precoVenda sits apart
     * at the top but pairs with this one. Each pair is independent, and nothing copies or derives
     * one value from the other.
     */
    private String precoVendaForaEstado;
    private String precoGarantia;
    private String precoGarantiaForaEstado;
    private String precoSubstituicao;
    private String precoSubstituicaoForaEstado;
    private String precoBonificacao;
    private String precoBonificacaoForaEstado;
    private String precoRemessa;
    private String precoRemessaForaEstado;
    private String precoComodato;
    private String precoComodatoForaEstado;
    private String precoLocacao;
    private String precoLocacaoForaEstado;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEspecificacao() {
		return especificacao;
	}
	public void setEspecificacao(String especificacao) {
		this.especificacao = especificacao;
	}
	public String getPrecoVenda() {
		return precoVenda;
	}
	public void setPrecoVenda(String precoVenda) {
		this.precoVenda = precoVenda;
	}
	public String getFinalidade() {
		return finalidade;
	}
	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}
	/**
	 * Named with get rather than is; JavaBeans introspection only treats is as a getter for
	 * primitive boolean, so get keeps these wrapper flags visible as properties.
	 */
	public Boolean getVenda() {
		return venda;
	}
	public void setVenda(Boolean venda) {
		this.venda = venda;
	}
	public Boolean getLocacao() {
		return locacao;
	}
	public void setLocacao(Boolean locacao) {
		this.locacao = locacao;
	}
	public Boolean getComodato() {
		return comodato;
	}
	public void setComodato(Boolean comodato) {
		this.comodato = comodato;
	}
	public Boolean getReposicao() {
		return reposicao;
	}
	public void setReposicao(Boolean reposicao) {
		this.reposicao = reposicao;
	}
	public int getEstoque() {
		return estoque;
	}
	public void setEstoque(int estoque) {
		this.estoque = estoque;
	}
	public String getPrecoVendaForaEstado() {
		return precoVendaForaEstado;
	}
	public void setPrecoVendaForaEstado(String precoVendaForaEstado) {
		this.precoVendaForaEstado = precoVendaForaEstado;
	}
	public String getPrecoGarantia() {
		return precoGarantia;
	}
	public void setPrecoGarantia(String precoGarantia) {
		this.precoGarantia = precoGarantia;
	}
	public String getPrecoGarantiaForaEstado() {
		return precoGarantiaForaEstado;
	}
	public void setPrecoGarantiaForaEstado(String precoGarantiaForaEstado) {
		this.precoGarantiaForaEstado = precoGarantiaForaEstado;
	}
	public String getPrecoSubstituicao() {
		return precoSubstituicao;
	}
	public void setPrecoSubstituicao(String precoSubstituicao) {
		this.precoSubstituicao = precoSubstituicao;
	}
	public String getPrecoSubstituicaoForaEstado() {
		return precoSubstituicaoForaEstado;
	}
	public void setPrecoSubstituicaoForaEstado(String precoSubstituicaoForaEstado) {
		this.precoSubstituicaoForaEstado = precoSubstituicaoForaEstado;
	}
	public String getPrecoBonificacao() {
		return precoBonificacao;
	}
	public void setPrecoBonificacao(String precoBonificacao) {
		this.precoBonificacao = precoBonificacao;
	}
	public String getPrecoBonificacaoForaEstado() {
		return precoBonificacaoForaEstado;
	}
	public void setPrecoBonificacaoForaEstado(String precoBonificacaoForaEstado) {
		this.precoBonificacaoForaEstado = precoBonificacaoForaEstado;
	}
	public String getPrecoRemessa() {
		return precoRemessa;
	}
	public void setPrecoRemessa(String precoRemessa) {
		this.precoRemessa = precoRemessa;
	}
	public String getPrecoRemessaForaEstado() {
		return precoRemessaForaEstado;
	}
	public void setPrecoRemessaForaEstado(String precoRemessaForaEstado) {
		this.precoRemessaForaEstado = precoRemessaForaEstado;
	}
	public String getPrecoComodato() {
		return precoComodato;
	}
	public void setPrecoComodato(String precoComodato) {
		this.precoComodato = precoComodato;
	}
	public String getPrecoComodatoForaEstado() {
		return precoComodatoForaEstado;
	}
	public void setPrecoComodatoForaEstado(String precoComodatoForaEstado) {
		this.precoComodatoForaEstado = precoComodatoForaEstado;
	}
	public String getPrecoLocacao() {
		return precoLocacao;
	}
	public void setPrecoLocacao(String precoLocacao) {
		this.precoLocacao = precoLocacao;
	}
	/**
	 * Like every price here, this is stored and returned as given, so format, decimal separator
	 * and emptiness depend entirely on the caller.
	 */
	public String getPrecoLocacaoForaEstado() {
		return precoLocacaoForaEstado;
	}
	public void setPrecoLocacaoForaEstado(String precoLocacaoForaEstado) {
		this.precoLocacaoForaEstado = precoLocacaoForaEstado;
	}
	
}
