package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class ClientCapabilityBuilder {
   private static final String[] ENCODED_STRINGS;
   private static final String[] DECODED_STRINGS;

   // Unpacks the encoded string table; each entry is decoded lazily by decode(int, int).
   static {
      String[] strings = new String[58];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0002';
      int keyBase = 105;
      boolean lastPart = false;
      int position = -1;
      while (packedLength > 0) {
         position++;
         char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 69;
                  break;
               case 1:
                  mask = 87;
                  break;
               case 2:
                  mask = 26;
                  break;
               case 3:
                  mask = 16;
                  break;
               case 4:
                  mask = 10;
                  break;
               case 5:
                  mask = 50;
                  break;
               default:
                  mask = 92;
                  break;
            }
            chunk[index] = (char) (chunk[index] ^ (keyBase ^ mask));
            index++;
         } while (index < chunk.length);
         strings[count++] = new String(chunk).intern();
         if ((position += chunkLength) < packedLength) {
            chunkLength = packed.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         lastPart = true;
         packed = "";
         packedLength = "".length();
         chunkLength = '\u0005';
         keyBase = 5;
         position = -1;
      }
      ENCODED_STRINGS = strings;
      DECODED_STRINGS = new String[58];
   }

   public static ClientCapabilities buildClientCapabilities() {
      ClientCapabilities capabilities = new ClientCapabilities(buildWorkspaceCapabilities(), buildTextDocumentCapabilities(), buildWindowCapabilities(), null);
      GeneralClientCapabilities general = new GeneralClientCapabilities();
      general.setPositionEncodings(CollectionsKt.listOf(new String[]{decode(-15553, 22704), decode(-15571, -25200), decode(-15585, 14515)}));
      general.setRegularExpressions(new RegularExpressionsCapabilities(decode(-15578, 13846), decode(-15581, 31950)));
      general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
      MarkdownCapabilities markdown = new MarkdownCapabilities(decode(-15582, 14059), decode(-15611, 8183));
      markdown.setAllowedTags(CollectionsKt.listOf(new String[]{
            decode(-15579, 29791), decode(-15615, 432), decode(-15577, -22055), decode(-15584, -5473),
            decode(-15574, 3498), decode(-15601, 21444), decode(-15557, 25998), decode(-15593, 7394),
            decode(-15616, 23070), decode(-15595, 12762), decode(-15599, -5717), decode(-15614, -31961),
            decode(-15569, -7611), decode(-15576, 17655), decode(-15563, 32252), "",
            decode(-15564, -16209), decode(-15561, 2359), decode(-15610, 25764), decode(-15560, 12959),
            "", decode(-15608, 19886), decode(-15602, -29506), decode(-15559, -685),
            decode(-15572, -9505)}));
      general.setMarkdown(markdown);
      capabilities.setGeneral(general);
      return capabilities;
   }

   private static WorkspaceClientCapabilities buildWorkspaceCapabilities() {
      WorkspaceClientCapabilities workspaceCapabilities = new WorkspaceClientCapabilities();
      workspaceCapabilities.setApplyEdit(true);

      CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
      codeLens.setRefreshSupport(true);
      workspaceCapabilities.setCodeLens(codeLens);

      workspaceCapabilities.setConfiguration(true);

      DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
      diagnostics.setRefreshSupport(true);
      workspaceCapabilities.setDiagnostics(diagnostics);

      DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
      didChangeWatchedFiles.setDynamicRegistration(true);
      didChangeWatchedFiles.setRelativePatternSupport(true);
      workspaceCapabilities.setDidChangeWatchedFiles(didChangeWatchedFiles);

      ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
      executeCommand.setDynamicRegistration(true);
      workspaceCapabilities.setExecuteCommand(executeCommand);

      FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
      fileOperations.setWillCreate(true);
      fileOperations.setWillDelete(true);
      fileOperations.setWillRename(true);
      fileOperations.setDidCreate(true);
      fileOperations.setDidDelete(true);
      fileOperations.setDidRename(true);
      workspaceCapabilities.setFileOperations(fileOperations);

      InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
      inlayHint.setRefreshSupport(true);
      workspaceCapabilities.setInlayHint(inlayHint);

      SymbolCapabilities symbol = new SymbolCapabilities();
      symbol.setDynamicRegistration(true);
      symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.SYMBOL_KINDS));
      symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decode(-15607, 15058))));
      workspaceCapabilities.setSymbol(symbol);

      WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
      workspaceEdit.setDocumentChanges(true);
      workspaceEdit.setNormalizesLineEndings(true);
      workspaceEdit.setResourceOperations(CollectionsKt.listOf(new String[]{decode(-15556, -10817), decode(-15575, -18576), decode(-15568, 30183)}));
      workspaceEdit.setFailureHandling(decode(-15555, -19229));
      workspaceEdit.setChangeAnnotationSupport(null);
      workspaceCapabilities.setWorkspaceEdit(workspaceEdit);

      workspaceCapabilities.setWorkspaceFolders(true);
      return workspaceCapabilities;
   }

   private static TextDocumentClientCapabilities buildTextDocumentCapabilities() {
      TextDocumentClientCapabilities textDocumentCapabilities = new TextDocumentClientCapabilities();

      CodeActionCapabilities codeAction = new CodeActionCapabilities();
      codeAction.setDynamicRegistration(true);
      codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decode(-15562, -8359))));
      codeAction.setDataSupport(true);
      codeAction.setIsPreferredSupport(true);
      codeAction.setDisabledSupport(true);
      codeAction.setHonorsChangeAnnotations(true);
      CodeActionLiteralSupportCapabilities codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
      CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
      codeActionKind.setValueSet(CollectionsKt.listOf(new String[]{"", decode(-15570, 6737), decode(-15609, 13906), decode(-15597, -4406), decode(-15598, -26882), decode(-15603, -30768), decode(-15554, 23688), decode(-15600, 27594), decode(-15583, 21612)}));
      codeActionLiteralSupport.setCodeActionKind(codeActionKind);
      codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
      textDocumentCapabilities.setCodeAction(codeAction);

      CodeLensCapabilities codeLens = new CodeLensCapabilities();
      codeLens.setDynamicRegistration(true);
      textDocumentCapabilities.setCodeLens(codeLens);

      CompletionCapabilities completion = new CompletionCapabilities();
      completion.setDynamicRegistration(true);
      CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
      completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(new String[]{decode(-15612, 6888), decode(-15606, -19344)})));
      completionItem.setCommitCharactersSupport(false);
      completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValueSets.COMPLETION_ITEM_KINDS));
      completion.setContextSupport(true);
      completionItem.setDeprecatedSupport(true);
      completionItem.setDocumentationFormat(CollectionsKt.listOf(new String[]{decode(-15604, 10306), decode(-15565, 20992)}));
      completionItem.setInsertReplaceSupport(true);
      completionItem.setLabelDetailsSupport(true);
      completionItem.setPreselectSupport(false);
      completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decode(-15558, 7835))));
      completionItem.setSnippetSupport(true);
      completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
      completion.setCompletionItem(completionItem);
      textDocumentCapabilities.setCompletion(completion);

      ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
      colorProvider.setDynamicRegistration(true);
      textDocumentCapabilities.setColorProvider(colorProvider);

      DefinitionCapabilities definition = new DefinitionCapabilities();
      definition.setDynamicRegistration(true);
      definition.setLinkSupport(true);
      textDocumentCapabilities.setDefinition(definition);

      DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
      documentHighlight.setDynamicRegistration(true);
      textDocumentCapabilities.setDocumentHighlight(documentHighlight);

      DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
      documentLink.setDynamicRegistration(true);
      documentLink.setTooltipSupport(true);
      textDocumentCapabilities.setDocumentLink(documentLink);

      DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
      documentSymbol.setDynamicRegistration(true);
      documentSymbol.setHierarchicalDocumentSymbolSupport(true);
      documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.SYMBOL_KINDS));
      documentSymbol.setLabelSupport(true);
      documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueSets.SYMBOL_TAGS));
      textDocumentCapabilities.setDocumentSymbol(documentSymbol);

      FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
      foldingRange.setDynamicRegistration(true);
      foldingRange.setLineFoldingOnly(false);
      FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
      foldingRangeKind.setValueSet(CollectionsKt.listOf(new String[]{decode(-15613, 8740), decode(-15594, -25368), decode(-15596, 30880)}));
      foldingRange.setFoldingRangeKind(foldingRangeKind);
      FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
      foldingRangeSupport.setCollapsedText(true);
      foldingRange.setFoldingRange(foldingRangeSupport);
      textDocumentCapabilities.setFoldingRange(foldingRange);

      FormattingCapabilities formatting = new FormattingCapabilities();
      formatting.setDynamicRegistration(true);
      textDocumentCapabilities.setFormatting(formatting);

      ImplementationCapabilities implementation = new ImplementationCapabilities();
      implementation.setDynamicRegistration(true);
      implementation.setLinkSupport(true);
      textDocumentCapabilities.setImplementation(implementation);

      LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
      linkedEditingRange.setDynamicRegistration(true);
      textDocumentCapabilities.setLinkedEditingRange(linkedEditingRange);

      RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
      rangeFormatting.setDynamicRegistration(true);
      textDocumentCapabilities.setRangeFormatting(rangeFormatting);

      OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
      onTypeFormatting.setDynamicRegistration(false);
      textDocumentCapabilities.setOnTypeFormatting(onTypeFormatting);

      HoverCapabilities hover = new HoverCapabilities();
      hover.setDynamicRegistration(true);
      hover.setContentFormat(CollectionsKt.listOf(new String[]{decode(-15567, -28870), decode(-15573, 30308)}));
      textDocumentCapabilities.setHover(hover);

      InlayHintCapabilities inlayHint = new InlayHintCapabilities();
      inlayHint.setDynamicRegistration(true);
      inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(new String[]{decode(-15586, 10358), decode(-15605, 7586), decode(-15566, 21189)})));
      textDocumentCapabilities.setInlayHint(inlayHint);

      SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
      selectionRange.setDynamicRegistration(true);
      textDocumentCapabilities.setSelectionRange(selectionRange);

      ReferencesCapabilities references = new ReferencesCapabilities();
      references.setDynamicRegistration(true);
      textDocumentCapabilities.setReferences(references);

      SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
      signatureHelp.setDynamicRegistration(true);
      signatureHelp.setContextSupport(true);
      SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
      signatureInformation.setActiveParameterSupport(true);
      signatureInformation.setDocumentationFormat(CollectionsKt.listOf(new String[]{decode(-15573, 30308), decode(-15567, -28870)}));
      signatureHelp.setSignatureInformation(signatureInformation);
      textDocumentCapabilities.setSignatureHelp(signatureHelp);

      SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
      synchronization.setDynamicRegistration(true);
      synchronization.setWillSave(true);
      synchronization.setDidSave(true);
      textDocumentCapabilities.setSynchronization(synchronization);

      TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
      typeDefinition.setDynamicRegistration(true);
      typeDefinition.setLinkSupport(true);
      textDocumentCapabilities.setTypeDefinition(typeDefinition);

      DiagnosticCapabilities diagnostic = new DiagnosticCapabilities();
      diagnostic.setDynamicRegistration(true);
      diagnostic.setRelatedDocumentSupport(true);
      textDocumentCapabilities.setDiagnostic(diagnostic);

      PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
      publishDiagnostics.setCodeDescriptionSupport(true);
      publishDiagnostics.setDataSupport(true);
      publishDiagnostics.setRelatedInformation(true);
      publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueSets.DIAGNOSTIC_TAGS)));
      publishDiagnostics.setVersionSupport(true);
      textDocumentCapabilities.setPublishDiagnostics(publishDiagnostics);

      TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
      typeHierarchy.setDynamicRegistration(true);
      textDocumentCapabilities.setTypeHierarchy(typeHierarchy);

      CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
      callHierarchy.setDynamicRegistration(true);
      textDocumentCapabilities.setCallHierarchy(callHierarchy);

      RenameCapabilities rename = new RenameCapabilities();
      rename.setDynamicRegistration(true);
      rename.setPrepareSupport(true);
      rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
      rename.setHonorsChangeAnnotations(true);
      textDocumentCapabilities.setRename(rename);

      LinkedEditingRangeCapabilities linkedEditingRangeAgain = new LinkedEditingRangeCapabilities();
      linkedEditingRangeAgain.setDynamicRegistration(true);
      textDocumentCapabilities.setLinkedEditingRange(linkedEditingRangeAgain);

      SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
      semanticTokens.setDynamicRegistration(true);
      SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
      SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
      full.setDelta(true);
      requests.setFull(Either.forRight(full));
      requests.setRange(Either.forLeft(false));
      semanticTokens.setRequests(requests);
      semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
      semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
      semanticTokens.setFormats(CollectionsKt.listOf(decode(-15580, -29612)));
      semanticTokens.setOverlappingTokenSupport(true);
      semanticTokens.setMultilineTokenSupport(true);
      semanticTokens.setServerCancelSupport(true);
      semanticTokens.setAugmentsSyntaxTokens(true);
      textDocumentCapabilities.setSemanticTokens(semanticTokens);

      return textDocumentCapabilities;
   }

   private static WindowClientCapabilities buildWindowCapabilities() {
      WindowClientCapabilities windowCapabilities = new WindowClientCapabilities();
      windowCapabilities.setWorkDoneProgress(true);

      ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
      showDocument.setSupport(true);
      windowCapabilities.setShowDocument(showDocument);

      WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
      WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
      messageActionItem.setAdditionalPropertiesSupport(true);
      showMessage.setMessageActionItem(messageActionItem);
      windowCapabilities.setShowMessage(showMessage);

      return windowCapabilities;
   }

   // Decodes and caches one entry of the string table.
   private static String decode(int id, int key) {
      int index = (id ^ 0xffffc327) & 0xffff;
      if (DECODED_STRINGS[index] == null) {
         if (ENCODED_STRINGS[index] == null) return "";
         char[] chars = ENCODED_STRINGS[index].toCharArray();
         int seed;
         switch (chars[0] & 0xff) {
            case 0: seed = 155; break;
            case 1: seed = 51; break;
            case 2: seed = 47; break;
            case 3: seed = 46; break;
            case 4: seed = 40; break;
            case 5: seed = 177; break;
            case 6: seed = 83; break;
            case 7: seed = 39; break;
            case 8: seed = 216; break;
            case 9: seed = 62; break;
            case 10: seed = 76; break;
            case 11: seed = 139; break;
            case 12: seed = 192; break;
            case 13: seed = 248; break;
            case 14: seed = 105; break;
            case 15: seed = 43; break;
            case 16: seed = 219; break;
            case 17: seed = 163; break;
            case 18: seed = 170; break;
            case 19: seed = 144; break;
            case 20: seed = 22; break;
            case 21: seed = 71; break;
            case 22: seed = 254; break;
            case 23: seed = 77; break;
            case 24: seed = 113; break;
            case 25: seed = 169; break;
            case 26: seed = 191; break;
            case 27: seed = 124; break;
            case 28: seed = 176; break;
            case 29: seed = 53; break;
            case 30: seed = 209; break;
            case 31: seed = 247; break;
            case 32: seed = 198; break;
            case 33: seed = 238; break;
            case 34: seed = 66; break;
            case 35: seed = 214; break;
            case 36: seed = 241; break;
            case 37: seed = 108; break;
            case 38: seed = 234; break;
            case 39: seed = 147; break;
            case 40: seed = 52; break;
            case 41: seed = 64; break;
            case 42: seed = 32; break;
            case 43: seed = 185; break;
            case 44: seed = 98; break;
            case 45: seed = 167; break;
            case 46: seed = 150; break;
            case 47: seed = 112; break;
            case 48: seed = 7; break;
            case 49: seed = 93; break;
            case 50: seed = 117; break;
            case 51: seed = 199; break;
            case 52: seed = 12; break;
            case 53: seed = 104; break;
            case 54: seed = 160; break;
            case 55: seed = 2; break;
            case 56: seed = 41; break;
            case 57: seed = 197; break;
            case 58: seed = 87; break;
            case 59: seed = 152; break;
            case 60: seed = 37; break;
            case 61: seed = 85; break;
            case 62: seed = 90; break;
            case 63: seed = 48; break;
            case 64: seed = 212; break;
            case 65: seed = 240; break;
            case 66: seed = 6; break;
            case 67: seed = 29; break;
            case 68: seed = 8; break;
            case 69: seed = 133; break;
            case 70: seed = 79; break;
            case 71: seed = 15; break;
            case 72: seed = 0; break;
            case 73: seed = 157; break;
            case 74: seed = 34; break;
            case 75: seed = 135; break;
            case 76: seed = 57; break;
            case 77: seed = 114; break;
            case 78: seed = 25; break;
            case 79: seed = 166; break;
            case 80: seed = 188; break;
            case 81: seed = 102; break;
            case 82: seed = 189; break;
            case 83: seed = 202; break;
            case 84: seed = 132; break;
            case 85: seed = 115; break;
            case 86: seed = 9; break;
            case 87: seed = 92; break;
            case 88: seed = 109; break;
            case 89: seed = 59; break;
            case 90: seed = 131; break;
            case 91: seed = 142; break;
            case 92: seed = 134; break;
            case 93: seed = 129; break;
            case 94: seed = 187; break;
            case 95: seed = 58; break;
            case 96: seed = 91; break;
            case 97: seed = 207; break;
            case 98: seed = 13; break;
            case 99: seed = 159; break;
            case 100: seed = 231; break;
            case 101: seed = 143; break;
            case 102: seed = 245; break;
            case 103: seed = 237; break;
            case 104: seed = 11; break;
            case 105: seed = 194; break;
            case 106: seed = 95; break;
            case 107: seed = 23; break;
            case 108: seed = 31; break;
            case 109: seed = 164; break;
            case 110: seed = 127; break;
            case 111: seed = 45; break;
            case 112: seed = 130; break;
            case 113: seed = 120; break;
            case 114: seed = 168; break;
            case 115: seed = 63; break;
            case 116: seed = 54; break;
            case 117: seed = 119; break;
            case 118: seed = 99; break;
            case 119: seed = 44; break;
            case 120: seed = 235; break;
            case 121: seed = 153; break;
            case 122: seed = 253; break;
            case 123: seed = 203; break;
            case 124: seed = 72; break;
            case 125: seed = 217; break;
            case 126: seed = 244; break;
            case 127: seed = 195; break;
            case 128: seed = 16; break;
            case 129: seed = 101; break;
            case 130: seed = 158; break;
            case 131: seed = 70; break;
            case 132: seed = 255; break;
            case 133: seed = 224; break;
            case 134: seed = 100; break;
            case 135: seed = 193; break;
            case 136: seed = 145; break;
            case 137: seed = 89; break;
            case 138: seed = 227; break;
            case 139: seed = 225; break;
            case 140: seed = 10; break;
            case 141: seed = 103; break;
            case 142: seed = 18; break;
            case 143: seed = 171; break;
            case 144: seed = 175; break;
            case 145: seed = 86; break;
            case 146: seed = 30; break;
            case 147: seed = 27; break;
            case 148: seed = 14; break;
            case 149: seed = 228; break;
            case 150: seed = 20; break;
            case 151: seed = 96; break;
            case 152: seed = 154; break;
            case 153: seed = 84; break;
            case 154: seed = 174; break;
            case 155: seed = 215; break;
            case 156: seed = 229; break;
            case 157: seed = 251; break;
            case 158: seed = 179; break;
            case 159: seed = 78; break;
            case 160: seed = 73; break;
            case 161: seed = 218; break;
            case 162: seed = 183; break;
            case 163: seed = 165; break;
            case 164: seed = 26; break;
            case 165: seed = 33; break;
            case 166: seed = 68; break;
            case 167: seed = 243; break;
            case 168: seed = 233; break;
            case 169: seed = 242; break;
            case 170: seed = 208; break;
            case 171: seed = 206; break;
            case 172: seed = 82; break;
            case 173: seed = 180; break;
            case 174: seed = 226; break;
            case 175: seed = 246; break;
            case 176: seed = 162; break;
            case 177: seed = 74; break;
            case 178: seed = 21; break;
            case 179: seed = 126; break;
            case 180: seed = 178; break;
            case 181: seed = 75; break;
            case 182: seed = 205; break;
            case 183: seed = 128; break;
            case 184: seed = 35; break;
            case 185: seed = 220; break;
            case 186: seed = 122; break;
            case 187: seed = 221; break;
            case 188: seed = 172; break;
            case 189: seed = 138; break;
            case 190: seed = 17; break;
            case 191: seed = 3; break;
            case 192: seed = 146; break;
            case 193: seed = 121; break;
            case 194: seed = 65; break;
            case 195: seed = 49; break;
            case 196: seed = 200; break;
            case 197: seed = 184; break;
            case 198: seed = 69; break;
            case 199: seed = 50; break;
            case 200: seed = 137; break;
            case 201: seed = 252; break;
            case 202: seed = 210; break;
            case 203: seed = 61; break;
            case 204: seed = 213; break;
            case 205: seed = 19; break;
            case 206: seed = 156; break;
            case 207: seed = 249; break;
            case 208: seed = 149; break;
            case 209: seed = 236; break;
            case 210: seed = 141; break;
            case 211: seed = 161; break;
            case 212: seed = 230; break;
            case 213: seed = 182; break;
            case 214: seed = 38; break;
            case 215: seed = 116; break;
            case 216: seed = 151; break;
            case 217: seed = 88; break;
            case 218: seed = 1; break;
            case 219: seed = 4; break;
            case 220: seed = 110; break;
            case 221: seed = 123; break;
            case 222: seed = 107; break;
            case 223: seed = 181; break;
            case 224: seed = 42; break;
            case 225: seed = 111; break;
            case 226: seed = 136; break;
            case 227: seed = 106; break;
            case 228: seed = 173; break;
            case 229: seed = 55; break;
            case 230: seed = 28; break;
            case 231: seed = 97; break;
            case 232: seed = 250; break;
            case 233: seed = 148; break;
            case 234: seed = 211; break;
            case 235: seed = 94; break;
            case 236: seed = 196; break;
            case 237: seed = 201; break;
            case 238: seed = 56; break;
            case 239: seed = 24; break;
            case 240: seed = 223; break;
            case 241: seed = 81; break;
            case 242: seed = 118; break;
            case 243: seed = 125; break;
            case 244: seed = 204; break;
            case 245: seed = 239; break;
            case 246: seed = 80; break;
            case 247: seed = 36; break;
            case 248: seed = 190; break;
            case 249: seed = 186; break;
            case 250: seed = 232; break;
            case 251: seed = 140; break;
            case 252: seed = 222; break;
            case 253: seed = 60; break;
            case 254: seed = 67; break;
            default: seed = 5; break;
         }
         int evenKey = (key & 0xff) - seed;
         if (evenKey < 0) {
            evenKey += 256;
         }
         int oddKey = ((key & 0xffff) >>> 8) - seed;
         if (oddKey < 0) {
            oddKey += 256;
         }
         for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (i % 2 == 0) {
               chars[i] = (char) (c ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
            } else {
               chars[i] = (char) (c ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
            }
         }
         DECODED_STRINGS[index] = new String(chars).intern();
      }
      return DECODED_STRINGS[index];
   }
}
